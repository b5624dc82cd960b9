/*
 * Holds shared constants: the HTTP method, endpoint URL and JSON content type for requests, plus a
 * set of option flags.
 */
package com.telratix.zixuan;

public class C {
    public static final String HTTP_METHOD = "POST";
    public static final String URL = "https://svr.chart-service.example/zwserv";
    public static final String CONTENT_TYPE = "application/json";

    //opts
    public static final int OPT_MIAOWANG_ZZ = 1;
    /**
     * Each option is a separate power of two from 1 to 2048, so options combine into one int with
     * bitwise OR; for example, 2 | 8 gives 10.
     */
    public static final int OPT_ZISHI_NEXT = 2;
    public static final int OPT_SIHUA_WU1 = 4;
    public static final int OPT_SIHUA_GENG8 = 8;
    public static final int OPT_SIHUA_GENG16 = 16;
    public static final int OPT_SIHUA_GENG32 = 32;
    public static final int OPT_SIHUA_REN1 = 64;
    public static final int OPT_TIANMA_YUE = 128;
    public static final int OPT_RUNYUE1 = 256;
    public static final int OPT_RUNYUE2 = 512;
    public static final int OPT_TIANDIREN_DI = 1024;
    public static final int OPT_TIANDIREN_REN = 2048;
}
