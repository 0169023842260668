/*
 * Describes a sticker pack by display name, file name and size text, with name_ru, name_en and a
 * Mat thumbnail starting null; the no-argument form uses empty names and ? as the size.
 */
package com.belledex.yape.utils;

import org.opencv.core.Mat;

public class StickerPack {
    public String name;
    public String filename;
    public String size;
    public String name_ru = null;
    public String name_en = null;
    public Mat thumbnail = null;

    public StickerPack() {
        filename = name = "";
        size = "?";
    }

    public StickerPack(String name, String size) {
        this.filename = "";
        this.name = name;
        this.size = size;
    }

    public StickerPack(String filename, String name, String size) {
        this.filename = filename;
        this.name = name;
        this.size = size;
    }
}
