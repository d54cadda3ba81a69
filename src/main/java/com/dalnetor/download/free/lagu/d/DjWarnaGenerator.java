/*
 * Picks colours at random, with equal chances, from a fixed palette; MATERIAL holds seventeen
 * values and is one shared instance, so every caller draws from the same time-seeded Random.
 */
package com.dalnetor.download.free.lagu.d;

import java.util.Random;

/**
 * A palette of colours to pick from at random.
 */
public class DjWarnaGenerator {

    // material design colours (300 shades)
    public static DjWarnaGenerator MATERIAL = new DjWarnaGenerator(new int[]{
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb,
            0xff64b5f6, 0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784,
            0xffaed581, 0xffff8a65, 0xffd4e157, 0xffffd54f, 0xffffb74d,
            0xffa1887f, 0xff90a4ae
    });

    private final int[] warna;
    private final Random random;

    private DjWarnaGenerator(int[] warna) {
        this.warna = warna;
        this.random = new Random(System.currentTimeMillis());
    }

    public int getRandomColor() {
        // nextInt(length) returns 0 to length-1, so any palette entry can come up.
        return warna[random.nextInt(warna.length)];
    }

}
