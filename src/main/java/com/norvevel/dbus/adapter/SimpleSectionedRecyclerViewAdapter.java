package com.norvevel.dbus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a base adapter's rows with a title row before each section's first position. Positions
 * seen by the RecyclerView count the title rows; the base adapter sees its own positions.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	// Title rows use view type 0; the base adapter's types are shifted by one.
	private static final int TIPO_SECCION = 0;

	private final Context mContext;
	private final int mSectionResourceId;
	private final int mTextResourceId;
	@SuppressWarnings("rawtypes")
	private final RecyclerView.Adapter mBaseAdapter;
	private Section[] mSections = new Section[0];

	public static class Section {
		int firstPosition;
		int sectionedPosition;
		CharSequence title;

		public Section(int firstPosition, CharSequence title) {
			this.firstPosition = firstPosition;
			this.title = title;
		}
	}

	@SuppressWarnings("rawtypes")
	public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView.Adapter baseAdapter) {
		mContext = context;
		mSectionResourceId = sectionResourceId;
		mTextResourceId = textResourceId;
		mBaseAdapter = baseAdapter;
	}

	/**
	 * Sections must come in order of their first position; sections at the same position follow
	 * each other.
	 */
	public void setSections(Section[] sections) {
		mSections = sections;
		for (int i = 0; i < sections.length; i++)
			sections[i].sectionedPosition = sections[i].firstPosition + i;
		notifyDataSetChanged();
	}

	private Section seccionEn(int position) {
		for (Section s : mSections)
			if (s.sectionedPosition == position)
				return s;
		return null;
	}

	/**
	 * The base adapter's position for a row, or RecyclerView.NO_POSITION for a title row.
	 */
	public int sectionedPositionToPosition(int sectionedPosition) {
		if (seccionEn(sectionedPosition) != null)
			return RecyclerView.NO_POSITION;
		int antes = 0;
		for (Section s : mSections)
			if (s.sectionedPosition < sectionedPosition)
				antes++;
		return sectionedPosition - antes;
	}

	@Override
	public int getItemCount() {
		return mBaseAdapter.getItemCount() + mSections.length;
	}

	@Override
	public int getItemViewType(int position) {
		return seccionEn(position) != null ? TIPO_SECCION
				: mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType != TIPO_SECCION)
			return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
		View v = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
		return new RecyclerView.ViewHolder(v) {};
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Section s = seccionEn(position);
		if (s != null)
			((TextView) holder.itemView.findViewById(mTextResourceId)).setText(s.title);
		else
			mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
	}
}
