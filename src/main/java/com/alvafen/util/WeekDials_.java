/*
 * Subclass of WeekDials that inflates the week_dials layout into itself and fills the annotated
 * view fields through the AndroidAnnotations view-change callbacks. The constructor registers the
 * instance with its own notifier. The first onFinishInflate inflates the layout and fires that
 * notifier, which calls onViewChanged to look up each label and dial by id. build creates an
 * instance and calls onFinishInflate directly, so it can be made from code.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WeekDials_ extends WeekDials implements HasViews, OnViewChangedListener
{
	/**
	 * Stops the layout from being inflated twice when onFinishInflate runs both from build and
	 * from the framework.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	
	public WeekDials_( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init_();
	}

	public static WeekDials build( Context context, AttributeSet attrs )
	{
		WeekDials_ instance = new WeekDials_( context, attrs );
		instance.onFinishInflate();
		
		return instance;
	}

	private void init_()
	{
		// The register call is static, so the instance's notifier is swapped in only for that call
		// and the previous one is put back afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier( onViewChangedNotifier_ );
		OnViewChangedNotifier.registerOnViewChangedListener( this );
		OnViewChangedNotifier.replaceNotifier( previousNotifier );
	}

	@Override
	public <T extends View> T internalFindViewById( int id )
	{
		// Unchecked cast: if the view found does not have the type the caller expects, a
		// ClassCastException occurs at the caller.
		return (T) findViewById(id);
	}

	@Override
	public void onFinishInflate()
	{
		if( !alreadyInflated_ )
		{
			alreadyInflated_ = true;
			HorizontalScrollView.inflate( getContext(), R.layout.week_dials, this );
			onViewChangedNotifier_.notifyViewChanged( this );
		}
		
		// Runs after the fields are bound, so overrides that rely on the views see them set.
		super.onFinishInflate();
	}

	@Override
	public void onViewChanged( HasViews hasViews )
	{
		circularDay1 = (HoloCircularProgressBar) hasViews.internalFindViewById( R.id.circular_day1 );
		circularDay2 = (HoloCircularProgressBar) hasViews.internalFindViewById( R.id.circular_day2 );
		circularDay3 = (HoloCircularProgressBar) hasViews.internalFindViewById( R.id.circular_day3 );
		circularDay4 = (HoloCircularProgressBar) hasViews.internalFindViewById( R.id.circular_day4 );
		circularDay5 = (HoloCircularProgressBar) hasViews.internalFindViewById( R.id.circular_day5 );
		circularDay6 = (HoloCircularProgressBar) hasViews.internalFindViewById( R.id.circular_day6 );
		circularDay7 = (HoloCircularProgressBar) hasViews.internalFindViewById( R.id.circular_day7 );
		textDay1 = (TextView) hasViews.internalFindViewById( R.id.text_day1 );
		textDay2 = (TextView) hasViews.internalFindViewById( R.id.text_day2 );
		textDay3 = (TextView) hasViews.internalFindViewById( R.id.text_day3 );
		textDay4 = (TextView) hasViews.internalFindViewById( R.id.text_day4 );
		textDay5 = (TextView) hasViews.internalFindViewById( R.id.text_day5 );
		textDay6 = (TextView) hasViews.internalFindViewById( R.id.text_day6 );
		textDay7 = (TextView) hasViews.internalFindViewById( R.id.text_day7 );
	}

}
