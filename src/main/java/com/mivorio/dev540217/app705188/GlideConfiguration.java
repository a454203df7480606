package com.mivorio.dev540217.app705188;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Decodes at four bytes per pixel, keeping full color and alpha at the cost of memory.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
