package com.norvetro.sfnp.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * Класс для представления стандартных данных
 * 
 */

public class BaseContentData implements Serializable{
	
	/**
	 * Changing field names or types here changes the serialized form of this class and its
	 * subclasses.
	 */
	public ArrayList<UrlList> urls;					// массив с адресами на файлы доступные для закачки
	
	public int type;								// тип учебного материала (аудио, видео, документ, и пр.)
	public String title;							// заголовок
	public String lenght;							// длина контента (например: длина аудиолекции)
	public String image;							// изображение предпросмотра
	public String source;							// автор учебного материала
}
