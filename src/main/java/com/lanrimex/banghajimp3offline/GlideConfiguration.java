package com.lanrimex.banghajimp3offline;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder)
	{
		// ARGB_8888 stores four bytes per pixel, twice the memory of RGB_565.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
