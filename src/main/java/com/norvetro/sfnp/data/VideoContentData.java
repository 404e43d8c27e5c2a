package com.norvetro.sfnp.data;

/**
 * 
 * Класс для представления видео материалов
 * 
 */

public class VideoContentData extends BaseContentData{
	/**
	 * Declares its own field; access through a BaseContentData reference reads the inherited one.
	 */
	public String lenght;							// длина видео лекции
	
}
