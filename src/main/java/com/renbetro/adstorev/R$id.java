package com.renbetro.adstorev;

public final class R$id {
    public static final int content = 0x7f02000a;

    public static final int settings = 0x7f02000b;
}
