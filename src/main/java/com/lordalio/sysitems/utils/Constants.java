package com.lordalio.sysitems.utils;

/**
 * Constants and enums shared by the system items and the web layer.
 */
public class Constants {

}
