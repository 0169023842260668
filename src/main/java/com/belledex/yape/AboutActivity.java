/*
 * Shows a screen of credits for third-party libraries and icons. onCreate loads the layout, turns
 * on the action bar's up arrow and, on newer releases, moves the root view clear of the system
 * bars and display cutout. It then wires a RecyclerView to CustomLayoutManager and an
 * AboutViewAdapter, and hands the adapter a list of HTML snippets. Pressing the up arrow runs the
 * same path as the back button.
 */
package com.belledex.yape;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.adapters.AboutViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity
{

	/**
	 * Kept as a field, but only read inside onCreate.
	 */
	private RecyclerView mRecyclerView;
	/**
	 * Must be created and attached to the RecyclerView before addAll is called on it, which
	 * onCreate does in that order.
	 */
	private AboutViewAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Both flags are set so the up arrow is shown; taps on it reach onSupportNavigateUp.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The insets listener is installed only from this release on; on older releases the root
		// layout keeps its margins from the layout file.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_about_layout),
					(v, insets) -> {
						// The mask ORs system bars with the display cutout, so each edge gets the
						// larger of the two insets; for example a 24px status bar beside an 80px
						// top cutout gives a top margin of 80.
						Insets systemBars =
								insets.getInsets(
										WindowInsetsCompat.Type.systemBars()
												| WindowInsetsCompat.Type.displayCutout());
						// apply the system bar and cutout insets as margins of the view
						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
						// The cast in the line above needs the root view's parent to give it
						// margin-capable layout params, or a ClassCastException is thrown.
						mlp.leftMargin = systemBars.left;
						mlp.bottomMargin = systemBars.bottom;
						mlp.rightMargin = systemBars.right;
						mlp.topMargin = systemBars.top;
						// Setting the params again is what makes the view re-measure with the new
						// margins; changing the fields alone does not request a layout.
						v.setLayoutParams(mlp);
						// Returning CONSUMED stops these insets from reaching child views, so the
						// RecyclerView does not pad for the same bars a second time.
						return WindowInsetsCompat.CONSUMED;
					});
		}

		mRecyclerView = findViewById(R.id.recycler_view);
		// Supplies MATCH_PARENT params for item views that have none of their own.
		CustomLayoutManager layoutManager = new CustomLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
		// Declares that adapter changes never change the RecyclerView's own size, so adding items
		// does not make it re-measure itself.
		mRecyclerView.setHasFixedSize(true);
		mAdapter = new AboutViewAdapter(this);
		mRecyclerView.setAdapter(mAdapter);
		List<String> about = new ArrayList<>();
		about.add("<h3>AppIntro</h3><p>Copyright (C) 2015 Dana Whitfield, Copyright (C) 2016 Lior Castell</p><p>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a>;</p> <p><a href=\"https://code.example/intro-devs/AppIntro\">AppIntro</a> is an Android Library that helps you make a cool intro for your app, like the ones in Google apps</p>");
		about.add("<h3>Floating Search View</h3><p>Copyright (C) 2015 Rowan T.</p> <p>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a>;</p> <p><a href=\"https://code.example/rowant/floatingsearchview\">Floating Search View</a> is an implementation of a floating search box with search suggestions</p>");
		about.add("<h3>CircleImageView</h3><p>Copyright (C) 2014 - 2017 Milo Brandt</p> <p>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a>;</p> <p>A fast circular <a href=\"https://code.example/mbrandt/CircleImageView\">ImageView</a> perfect for profile images</p>");
		about.add("<h3>Retrofit</h3><p>Copyright (C) 2013 Square, Inc.</p> <p>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a>;</p> <p><a href=\"https://github.com/square/retrofit\">Retrofit</a> is a type-safe HTTP client for Android and Java by Square, Inc.</p>");
		about.add("<h3>Picasso</h3><p>Copyright (C) 2015 Rowan T.</p> <p>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a>;</p> <p><a href=\"https://github.com/square/picasso\">Picasso</a> is a powerful image downloading and caching library for Android</p>");
		about.add("<h3>Subsampling Scale Image View</h3><p>Copyright (C) 2017 Ezra Halvorsen</p> <p>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a>;</p> <p><a href=\"https://code.example/ehalvorsen/subsampling-scale-image-view\">Subsampling Scale Image View</a> is a custom image view for Android, designed for photo galleries and displaying huge images</p>");
		about.add("<h3>SimpleCropView</h3><p>Copyright (c) 2015 Kenta Mori</p> <p>Licensed under the <a href=\"https://opensource.org/licenses/MIT\">The MIT License (MIT)</a>;</p> <p><a href=\"https://code.example/kmori/SimpleCropView\">The SimpleCropView</a> is an image cropping library for Android.\nIt simplifies your code for cropping image and provides an easily customizable UI.</p>");
		about.add("<h3>android-slidr</h3><p>Copyright 2017 Jules42, Inc.</p> <p>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a>;</p> <p><a href=\"https://code.example/jules42/android-slidr\">Another android slider / seekbar</a>, but different :-)</p>");
		about.add("<h3>DilatingDotsProgressBar</h3><p>Copyright (c) 2016 Theo Lindqvist</p> <p>Permission is hereby granted, free of charge, to any person obtaining a copy of this software and associated documentation files (the \"Software\"), to deal in the Software without restriction, including without limitation the rights to use, copy, modify, merge, publish, distribute, sublicense, and/or sell copies of the Software, and to permit persons to whom the Software is furnished to do so, subject to the following conditions:</p> <p>The above copyright notice and this permission notice shall be included in all copies or substantial portions of the Software</p>");
		about.add("<h3>FloatingActionButton</h3><p>Copyright (C) 2014 Piotr Wenzel</p> <p>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a>;</p>");
		about.add("<h3>FancyShowCaseView</h3><p>Copyright (C) 2017 Emre Kalkan</p> <p>Licensed under the <a href=\"http://www.apache.org/licenses/LICENSE-2.0\">Apache License, Version 2.0</a>;</p> <p><a href=\"https://code.example/ekalkan/FancyShowCaseView\">FancyShowCaseView </a>, an easy-to-use customizable show case view with circular reveal animation.</p>");
		about.add("<h3>Sweet Alert Dialog</h3><p>Copyright (C) 2014 Quill(http://quill.example)</p> <p>Licensed under the <a href=\"https://opensource.org/licenses/MIT\">The MIT License (MIT)</a>;</p> <p><a href=\"https://code.example/quill/sweet-alert-dialog/\">SweetAlert for Android</a>, a beautiful and clever alert dialog</p>");
		about.add("<h3>Material design icons</h3> <p>Yet Another Photo Editor (YAPE) uses some <a href=\"https://github.com/google/material-design-icons\">material design icons by Google</a></p>");
		// All entries go to the adapter in a single call, after it is attached.
		mAdapter.addAll(about);
	}


	@Override
	public boolean onSupportNavigateUp()
	{
		// Treats the up arrow like the back button, so it leaves this screen; returning true marks
		// the navigation as handled.
		onBackPressed();
		return true;
	}

	/**
	 * Custom linear layout manager which will return a full screen width layout params.
	 */
	static class CustomLayoutManager extends LinearLayoutManager
	{
		public CustomLayoutManager(Context context)
		{
			super(context);
		}

		/**
		 * RecyclerView asks for these params when a child view arrives without its own, so such
		 * items fill the list's full width and height.
		 */
		@Override
		public RecyclerView.LayoutParams generateDefaultLayoutParams()
		{
			//full screen width
			RecyclerView.LayoutParams slp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
			return slp;
		}
	}

}
