package com.norvetro.sfnp.data;

/**
 * 
 * Класс для представления файловых материалов
 * 
 */

public class FileContentData extends BaseContentData{

}
