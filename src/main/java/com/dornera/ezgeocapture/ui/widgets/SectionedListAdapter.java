/*
 * Presents a wrapped adapter's rows with header rows inserted, mapping each list position either
 * to a section title or to a wrapped-adapter position. setSections sorts the sections and stores
 * where each header lands in the combined list. Every position-based method first looks for a
 * header at that position, and otherwise shifts the position back by the number of headers before
 * it. Change and invalidation notices from the wrapped adapter are relayed to this adapter's own
 * observers.
 */
package com.dornera.ezgeocapture.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a list adapter and puts a header row before each section. A row's item id is the wrapped
 * adapter's id of that row, so menus on a row find it in the wrapped adapter.
 */
public class SectionedListAdapter extends BaseAdapter {

    private final LayoutInflater m_inflater;
    private final int m_headerLayout;
    private final BaseAdapter m_baseAdapter;
    /**
     * Empty until setSections is called, so the list shows the wrapped rows unchanged until then.
     */
    private Section[] m_sections = new Section[0];

    public static class Section {
        final int m_firstPosition;
        final CharSequence m_title;
        /**
         * The header's position in the combined list, computed by setSections.
         */
        int m_sectionedPosition;

        public Section(int firstPosition, CharSequence title) {
            m_firstPosition = firstPosition;
            m_title = title;
        }
    }

    public SectionedListAdapter(Context context, int headerLayout, BaseAdapter baseAdapter) {
        m_inflater = LayoutInflater.from(context);
        m_headerLayout = headerLayout;
        m_baseAdapter = baseAdapter;
        m_baseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Sections are given by their first row in the wrapped adapter.
     */
    public void setSections(Section[] sections) {
        // Sorting a copy leaves the caller's array order alone, but the Section objects are shared
        // and get their positions written.
        m_sections = sections.clone();
        Arrays.sort(m_sections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.m_firstPosition, b.m_firstPosition);
            }
        });
        for (int i = 0; i < m_sections.length; i++) {
            // Each earlier header pushes this one down one row. For example, sections at rows 0
            // and 3 land at positions 0 and 4, and wrapped rows 0 to 2 sit at positions 1 to 3.
            m_sections[i].m_sectionedPosition = m_sections[i].m_firstPosition + i;
        }
        notifyDataSetChanged();
    }

    private Section sectionAt(int position) {
        for (Section section : m_sections) {
            if (section.m_sectionedPosition == position) {
                return section;
            }
        }
        return null;
    }

    /**
     * The wrapped adapter's position of a list position that is not a header.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (Section section : m_sections) {
            // Counts the headers at or before the position. In the example, position 5 passes both
            // headers and maps to wrapped row 3.
            if (section.m_sectionedPosition > sectionedPosition) {
                break;
            }
            offset++;
        }
        return sectionedPosition - offset;
    }

    private int headerCount() {
        int count = 0;
        for (Section section : m_sections) {
            // A section that starts at or past the wrapped adapter's count adds no row.
            if (section.m_firstPosition < m_baseAdapter.getCount()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        // An empty wrapped adapter also shows no headers.
        return m_baseAdapter.getCount() == 0 ? 0 : m_baseAdapter.getCount() + headerCount();
    }

    @Override
    public Object getItem(int position) {
        return sectionAt(position) != null ? sectionAt(position).m_title
                : m_baseAdapter.getItem(sectionedPositionToPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Headers get distinct negative ids: position 0 gives -1 and position 4 gives -5.
        return sectionAt(position) != null ? -1 - position
                : m_baseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // One extra view type, the last index, is reserved for headers, so header views are
        // recycled only as headers.
        return m_baseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionAt(position) != null ? getViewTypeCount() - 1
                : m_baseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public boolean isEnabled(int position) {
        return sectionAt(position) == null && m_baseAdapter.isEnabled(sectionedPositionToPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are disabled, so not every item is enabled.
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return m_baseAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return m_baseAdapter.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section section = sectionAt(position);
        if (section == null) {
            return m_baseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
        }
        // A recycled view is reused as the header, and the header layout's root must be a TextView
        // for the cast to hold.
        TextView header = convertView instanceof TextView ? (TextView) convertView
                : (TextView) m_inflater.inflate(m_headerLayout, parent, false);
        header.setText(section.m_title);
        return header;
    }
}
