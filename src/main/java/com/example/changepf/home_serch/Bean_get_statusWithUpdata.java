package com.example.changepf.home_serch;

/**
 * Status reply type taken by AddFagment2.getInfo, which reads nothing from it.
 */
public class Bean_get_statusWithUpdata {
}
