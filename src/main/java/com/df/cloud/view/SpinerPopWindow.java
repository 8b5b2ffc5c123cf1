package com.df.cloud.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.df.cloud.R;

/**
 * Drop-down list under a field (layout spiner_window_layout: the list "listview" and the search
 * box "et_search"). The search box shows only when the popup is made with a search; the caller
 * filters its adapter from getEditView's text.
 */
public class SpinerPopWindow extends PopupWindow {

    private ListView listView;
    private EditText editView;

    public SpinerPopWindow(Context context) {
        this(context, false);
    }

    public SpinerPopWindow(Context context, boolean showSearch) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.spiner_window_layout, null);
        listView = (ListView) view.findViewById(R.id.listview);
        editView = (EditText) view.findViewById(R.id.et_search);
        editView.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the search box takes input; a background so a touch outside closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public EditText getEditView() {
        return editView;
    }
}
