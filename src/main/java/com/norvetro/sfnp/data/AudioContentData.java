package com.norvetro.sfnp.data;

/**
 * 
 * Класс для представления аудио материалов
 * 
 */

public class AudioContentData extends BaseContentData{

}
