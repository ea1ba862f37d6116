package com.renbetro.adstorev;

public final class R$drawable {
    public static final int icon = 0x7f070015;
}
