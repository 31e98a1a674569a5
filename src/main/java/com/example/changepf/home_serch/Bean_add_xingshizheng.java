package com.example.changepf.home_serch;

/**
 * Holder for a licence being added; AddFagment2 only creates it.
 */
public class Bean_add_xingshizheng {
}
