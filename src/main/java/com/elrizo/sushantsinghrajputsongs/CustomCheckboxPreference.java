/*
 * Lets a checkbox preference's title wrap: after the superclass binds the row, the
 * android.R.id.title TextView is taken out of single-line mode, and nothing changes if the layout
 * has no such view.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extends CheckBoxPreference to let the checkbox title text wrap
 * over more than one line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
									int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context,
									AttributeSet attrs,
									int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Runs on every bind, so rows reused by the preference list also get multi-line titles.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		TextView tw = (TextView)
			holder.findViewById(android.R.id.title);
		if (tw != null)
			tw.setSingleLine(false);
	}
}
