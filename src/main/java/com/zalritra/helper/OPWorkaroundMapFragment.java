/*
 * Lays a transparent, full-size FrameLayout over the map view that the superclass creates. That
 * overlay reports each touch-down and touch-up to an optional listener and then dispatches the
 * event as usual, so the map still receives the whole gesture.
 */
package com.zalritra.helper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class OPWorkaroundMapFragment extends SupportMapFragment {
    /**
     * Optional: when it is null, touches still reach the map, but no callback is made.
     */
    private OnTouchListener mListener;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View layout = super.onCreateView(layoutInflater, viewGroup, bundle);
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        // The overlay is added as the last child of the superclass's view, which must be a
        // ViewGroup for the cast to work, so it sits above the map's own children and sees touches
        // first.
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only the down and up actions notify the listener; moves and other actions are passed
            // through silently.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mListener != null) {
                        mListener.onTouch();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (mListener != null) {
                        mListener.onTouch();
                    }
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }


    public interface OnTouchListener {
        void onTouch();
    }
}
