package com.renbetro.adstorev;

public final class R$menu {
    public static final int menu = 0x7f090000;
}
