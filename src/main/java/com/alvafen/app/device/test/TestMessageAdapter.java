/*
 * Supplies TestMessage entries to a list, newest first, and draws each one through a
 * TestMessageItemView bound to that message.
 */
package com.alvafen.app.device.test;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class TestMessageAdapter extends BaseAdapter {

    @RootContext
    Context context;

    List<TestMessage> messages = Lists.newArrayList();

    public void addMessage(TestMessage message) {
        // Inserting at index 0 puts the newest message at the top; refreshing the list is left to
        // the caller.
        messages.add(0, message);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public TestMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so each addMessage shifts the id of every existing item up by one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TestMessageItemView messageItemView;
        if (convertView == null) {
            messageItemView = TestMessageItemView_.build(context);
        } else {
            // Assumes that any recycled view came from this adapter and is a TestMessageItemView.
            messageItemView = (TestMessageItemView) convertView;
        }
        messageItemView.bind(getItem(position));
        return messageItemView;
    }

}
