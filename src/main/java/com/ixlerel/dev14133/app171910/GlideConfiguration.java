package com.ixlerel.dev14133.app171910;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 asks Glide for full 32-bit color, four bytes per decoded pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
