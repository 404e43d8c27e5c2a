package com.norvetro.sfnp.data;

import java.io.Serializable;

/**
 * 
 * Класс для представления ссылок файлов
 * 
 */

public class UrlList implements Serializable{
	
	/**
	 * These fields are serialized as part of BaseContentData.urls.
	 */
	public String url;								// ссылка для потоковой загрузки
	public String file;								// ссылка для загрузки файла
	public String title;							// заголовок ссылки
	public boolean audio; 							// является ли ссылка аудио ссылкой
}
