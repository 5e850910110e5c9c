/*
 * A horizontal scroller of seven day dials, each a label plus a circular progress bar, starting
 * with today. Each dial shows the time spans of an item's switched-on schedules for that day. The
 * view fields are bound from the week_dials layout by WeekDials_ in onViewChanged, so init must
 * run only after inflation has filled them. init hides the scrollbars, sets fonts and day names,
 * then collects one section per matching schedule for each day and passes each day's list to that
 * day's dial.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.week_dials)
public class WeekDials extends HorizontalScrollView
{
	@ViewById(R.id.text_day1)
	protected TextView textDay1;
	@ViewById(R.id.text_day2)
	protected TextView textDay2;
	@ViewById(R.id.text_day3)
	protected TextView textDay3;
	@ViewById(R.id.text_day4)
	protected TextView textDay4;
	@ViewById(R.id.text_day5)
	protected TextView textDay5;
	@ViewById(R.id.text_day6)
	protected TextView textDay6;
	@ViewById(R.id.text_day7)
	protected TextView textDay7;
	
	@ViewById(R.id.circular_day1)
	protected HoloCircularProgressBar circularDay1;
	@ViewById(R.id.circular_day2)
	protected HoloCircularProgressBar circularDay2;
	@ViewById(R.id.circular_day3)
	protected HoloCircularProgressBar circularDay3;
	@ViewById(R.id.circular_day4)
	protected HoloCircularProgressBar circularDay4;
	@ViewById(R.id.circular_day5)
	protected HoloCircularProgressBar circularDay5;
	@ViewById(R.id.circular_day6)
	protected HoloCircularProgressBar circularDay6;
	@ViewById(R.id.circular_day7)
	protected HoloCircularProgressBar circularDay7;

	
	public WeekDials( Context context, AttributeSet attrs )
	{
		super(context, attrs);
	}
	
	/**
	 * Lowercases with the default locale and then capitalises the first letter, so "MON" becomes
	 * "Mon"; an empty abbreviation throws.
	 */
	public String formatDay( String day )
	{
		day = day.toLowerCase(Locale.getDefault());
		day = StringUtils.upcaseFirstLetter(day);
		
		return day;
	}

	public void init( OperableItem item )
	{
		setVerticalScrollBarEnabled( false );
		setHorizontalScrollBarEnabled( false );
		
		circularDay1.setSelected(true);
		circularDay2.setSelected(true);
		circularDay3.setSelected(true);
		circularDay4.setSelected(true);
		circularDay5.setSelected(true);
		circularDay6.setSelected(true);
		circularDay7.setSelected(true);
		
		FontUtils.applyFont(textDay1, FontUtils.Fonts.REGULAR);
		FontUtils.applyFont(textDay2, FontUtils.Fonts.REGULAR);
		FontUtils.applyFont(textDay3, FontUtils.Fonts.REGULAR);
		FontUtils.applyFont(textDay4, FontUtils.Fonts.REGULAR);
		FontUtils.applyFont(textDay5, FontUtils.Fonts.REGULAR);
		FontUtils.applyFont(textDay6, FontUtils.Fonts.REGULAR);
		FontUtils.applyFont(textDay7, FontUtils.Fonts.REGULAR);
		
		// Must hold at least seven days with today first; index 0 is labelled with the today
		// string instead of an abbreviation.
		List<Day> weekFromToday = Day.fromToday();
		
		textDay1.setText( R.string.today );
		textDay2.setText( formatDay( weekFromToday.get(1).getAbbreviation() ) );
		textDay3.setText( formatDay( weekFromToday.get(2).getAbbreviation() ) );
		textDay4.setText( formatDay( weekFromToday.get(3).getAbbreviation() ) );
		textDay5.setText( formatDay( weekFromToday.get(4).getAbbreviation() ) );
		textDay6.setText( formatDay( weekFromToday.get(5).getAbbreviation() ) );
		textDay7.setText( formatDay( weekFromToday.get(6).getAbbreviation() ) );
		
		for( Day day : weekFromToday )
		{
			List<HoloCircularProgressBar.Section> sections = new ArrayList<>();
			for( Schedule schedule : item.getSchedules() )
			{
				// Only schedules that are on and include this day add a section; a day with none
				// passes an empty list to its dial.
				if( schedule.isOn() && schedule.getDays().contains(day) )
				{
					// Each section takes its start angle and its length from the effective start
					// time, measured against the effective end time.
					sections.add( HoloCircularProgressBar.createSection( schedule.getEffectiveStartTime().convertToAngle(), schedule.getEffectiveStartTime().convertToProgress( schedule.getEffectiveEndTime() ) ) );
				}
			}
			
			// The day's position picks the dial; indexOf returns the first match, so each day must
			// appear once for all seven dials to be filled.
			switch (weekFromToday.indexOf(day) )
			{
			case 0:
				circularDay1.setSectionsList(sections);
				break;
			case 1:
				circularDay2.setSectionsList(sections);
				break;
			case 2:
				circularDay3.setSectionsList(sections);
				break;
			case 3:
				circularDay4.setSectionsList(sections);
				break;
			case 4:
				circularDay5.setSectionsList(sections);
				break;
			case 5:
				circularDay6.setSectionsList(sections);
				break;
			case 6:
				circularDay7.setSectionsList(sections);
				break;
			}
			
			
		}
	}
}
