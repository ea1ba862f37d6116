package com.renbetro.adstorev;

public final class R$layout {
    public static final int layout = 0x7f080000;
}
