/*
 * Supplies the colors for the palette grid. init builds a list of shades by blending each of ten
 * start and end color pairs across the grid's columns, and getView turns each entry into a
 * numbered cell of fixed size. Cells are numbered from 1 by position, and the number passed to
 * init marks which cell starts selected. init must run before the grid reads the adapter.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.alvafen.R;
import com.alvafen.app.AviOnSession;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class PaletteAdapter extends BaseAdapter {

	public static final Integer FIRST_INITIAL_COLOR = 0xC7C65C;
	public static final Integer FIRST_FINAL_COLOR = 0xFFFFFF;

	/**
	 * Replaced on every init; it stays empty until then, so the count is 0 before init.
	 */
	private List<Integer> colorList = new ArrayList<>();
	@RootContext
	protected Context context;
	private int colorGridColumnWidth;
	private int colorGridColumnHeight;
	/**
	 * 1-based number of the cell that starts with a selection border.
	 */
	private int currentSelected;

	@Bean
	protected AviOnSession session;

	/**
	 * Integer blend where percentage runs from 0 to 100. For example, first 100, second 200 and
	 * percentage 50 give 150. Multiplying before dividing keeps the precision.
	 */
	private int linearInterpolation(int first, int second, int percentage) {
		return first + percentage * (second - first) / 100;
	}

	@Override
	public int getCount() {
		return colorList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PaletteItemView itemView = PaletteItemView_.build(context);
		// The label is position + 1, so the first cell shows 1, matching the 1-based selected
		// number.
		itemView.bind(getItem(position), position + 1, currentSelected);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(colorGridColumnWidth, colorGridColumnHeight);
		itemView.setLayoutParams(layoutParams);
		return itemView;
	}

	public void init(int colorGridColumnWidth, int colorGridColumnHeight, int currentSelected) {
		this.currentSelected = currentSelected;
		this.colorGridColumnWidth = colorGridColumnWidth;
		this.colorGridColumnHeight = colorGridColumnHeight;

		Integer[][] initialAndFinishList = {
                { FIRST_INITIAL_COLOR, FIRST_FINAL_COLOR },
                { 0x909145, 0xD8D8B6 },
                { 0x457744, 0xB7E7B5 },
                { 0x457776, 0xB4E7E8 },
                { 0x3C54AA, 0x9FB8F2 },
                { 0x5D4F9A, 0xCEB7ED },
                { 0x784977, 0xE8B6E9 },
                { 0xBB5144, 0xF4B7B5 },
                { 0xBB663D, 0xF4BB9E },
                { 0xCF983C, 0xFFED9F }
		};

		//Get an array of colors arrays, with the initial and final value of each color.
		colorList = new ArrayList<>();

		// The row count is fixed at ten, one row per color pair; the column count comes from the
		// column_quantity resource.
		for (int gridRow = 0; gridRow < 10; gridRow++) {
			for (int gridColumn = 0; gridColumn < context.getResources().getInteger(R.integer.column_quantity); gridColumn++) {
				// Percentages start above zero and end at 100. With 6 columns they are 16, 33, 50,
				// 66, 83 and 100, so the last column is exactly the end color and the start color
				// itself never appears.
				colorList.add(interpolateColors(initialAndFinishList[gridRow][0], initialAndFinishList[gridRow][1], (gridColumn + 1) * 100 / context.getResources().getInteger(R.integer.column_quantity)));
			}
		}
	}

	/**
	 * Blends each channel on its own and drops alpha, so Color.rgb always returns an opaque color.
	 */
	public int interpolateColors(int initialColor, int finalColor, int percentage) {

		int r = linearInterpolation(Color.red(initialColor), Color.red(finalColor), percentage);
		int g = linearInterpolation(Color.green(initialColor), Color.green(finalColor), percentage);
		int b = linearInterpolation(Color.blue(initialColor), Color.blue(finalColor), percentage);

		return Color.rgb(r, g, b);
	}

	@Override
	public Integer getItem(int position) {
		return colorList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}


}
