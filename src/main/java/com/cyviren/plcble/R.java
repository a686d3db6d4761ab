package com.cyviren.plcble;

public final class R {
    private R() {}
}
