/*
 * Checks three view behaviours under Robolectric. Glide, built for the test application, must end
 * up decoding in ARGB_8888. The banner AspectRatioImageView must size itself against a 470x320
 * spec, both inside and outside an ancestor with the id it names. A DetachingRecyclerView must
 * lose its adapter once it is removed from its window.
 */
package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void glideAppliesTheModuleNamedInTheManifest() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Reads Glide's private decodeFormat field by reflection, so this test breaks if that
		// field is renamed.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}

	@Test
	public void aspectRatioImageViewKeepsItsRatioCappedAtItsAncestor() {
		FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
		View.inflate(root.getContext(), R.layout.activity_main, root);
		View banner = root.findViewById(R.id.banner);
		int width = View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY);
		int height = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
		// Before the ancestor has a size only the spec bounds the 400x100 drawable: 470 wide.
		root.measure(width, height);
		// The 400x100 drawable at 470 wide gives 470 × 100 / 400 = 117.5, which is measured as
		// 118.
		assertEquals(470, banner.getMeasuredWidth());
		assertEquals(118, banner.getMeasuredHeight());
		// Then a quarter of the ancestor's 320 height caps it: 80 high, 320 wide.
		root.measure(width, height);
		// The identical call gives a new result only because the first pass left the ancestor with
		// a measured height of 320. A quarter of that is 80, and the 4:1 drawable makes it 320
		// wide.
		assertEquals(320, banner.getMeasuredWidth());
		assertEquals(80, banner.getMeasuredHeight());

		// In a window, with no ancestor of that id, the walk ends at the root and the spec bounds it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The same attributes as the banner: parentId names banner and heightRatio is 0.25. This
		// view is added under android.R.id.content, though, so no ancestor has that id.
		AspectRatioImageView alone = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjustDimension, "width|height").addAttribute(R.attr.parentId, "@id/banner")
				.addAttribute(R.attr.heightRatio, "0.25").build());
		alone.setImageResource(R.drawable.banner);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(alone);
		// Measured directly with the 470x320 spec, so the result is expected to equal the first,
		// uncapped pass: 470 by 118.
		alone.measure(width, height);
		assertEquals(470, alone.getMeasuredWidth());
		assertEquals(118, alone.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		// setup gives the activity a window, so adding the recycler to the content frame attaches
		// it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		// A one-item adapter, so getAdapter is non-null before the detach and the assertion shows
		// that removal cleared it.
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		content.addView(recycler);
		// Removing the view detaches it from the window, and that is the moment the adapter is
		// expected to be dropped.
		content.removeView(recycler);
		assertNull(recycler.getAdapter());
	}
}
