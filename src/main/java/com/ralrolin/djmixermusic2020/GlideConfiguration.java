package com.ralrolin.djmixermusic2020;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Images are decoded preferring 32-bit ARGB_8888 bitmaps.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
