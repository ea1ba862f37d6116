package com.renbetro.adstorev;

public final class R {
}
