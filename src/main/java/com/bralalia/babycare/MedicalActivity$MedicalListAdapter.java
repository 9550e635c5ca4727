package com.bralalia.babycare;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows each time string from medicalTimes reformatted for display, with its trailing part styled.
 */
class MedicalActivity$MedicalListAdapter extends ArrayAdapter<String>
{
  final MedicalActivity activity;
  LayoutInflater inflater;
  private int itemLayout;

  MedicalActivity$MedicalListAdapter(MedicalActivity activity, Context context, int layoutId)
  {
    super(context, layoutId, activity.medicalTimes);
    this.activity = activity;
    this.inflater = activity.getLayoutInflater();
    this.itemLayout = layoutId;
  }

  private void bindHolder(MedicalActivity$MedicalListAdapter$ViewHolder holder, int position)
  {
    // The stored text is parsed with App.dateTimeFormat, then rendered with the date_time_format
    // resource in the default locale.
    SimpleDateFormat formatter = new SimpleDateFormat(this.activity.getString(R.string.date_time_format), Locale.getDefault());
    try
    {
      String formattedString = formatter.format(App.dateTimeFormat.parse(this.activity.medicalTimes.get(position)));
      Spannable sp = new SpannableString(formattedString);
      // Styling starts after the second-to-last space, so "a b c" styles "b c". With one space the
      // index is 0 and the whole text is styled. The text needs at least one space, or
      // substring(0, -1) throws.
      int startIndex = formattedString.substring(0, formattedString.lastIndexOf(" ")).lastIndexOf(" ") + 1;
      sp.setSpan(new StyleSpan(Typeface.ITALIC), startIndex, formattedString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      sp.setSpan(new TextAppearanceSpan(this.activity, android.R.style.TextAppearance_Small), startIndex, formattedString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      holder.textView.setText(sp);
      holder.textView.setTypeface(App.bookTypeface);
    }
    catch (ParseException ignore)
    {
      // an unparsable time leaves the row unchanged
    }
  }

  @Override
  public int getCount()
  {
    // Reads the activity's current list rather than the one passed to super, and treats null as
    // empty.
    return this.activity.medicalTimes == null ? 0 : this.activity.medicalTimes.size();
  }

  @Override
  public View getView(int position, View view, ViewGroup parent)
  {
    View theView = view;
    MedicalActivity$MedicalListAdapter$ViewHolder holder;
    if (theView == null)
    {
      theView = this.inflater.inflate(this.itemLayout, null);
      holder = new MedicalActivity$MedicalListAdapter$ViewHolder(this);
      holder.textView = ((TextView)theView.findViewById(R.id.text));
    }
    else
    {
      // A recycled view without a holder tag gets a fresh holder and a new lookup.
      holder = (MedicalActivity$MedicalListAdapter$ViewHolder)theView.getTag();
      if (holder == null)
      {
        holder = new MedicalActivity$MedicalListAdapter$ViewHolder(this);
        holder.textView = ((TextView)theView.findViewById(R.id.text));
      }
    }
    bindHolder(holder, position);
    return theView;
  }
}
