package com.zalritra.undo;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.undo.OPUndoInfo;
import com.zalritra.bean.undo.OPUndoPicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the events and POD pictures that wait out the undo window. Each event runs its own
 * OPUndoTimer, which sends it (and its pictures) when the window ends; stopping the timer drops it
 * unsent. A new event ends the window of the one before it, which is then sent at once.
 */
public class OPUndoManager {

    private static OPUndoManager instance;

    private final List<OPUndoTimer> timers = new ArrayList<>();
    private final List<OPUndoPicInfo> undoPics = new ArrayList<>();

    /**
     * One manager per process, and its lists live as long as the process.
     */
    public static synchronized OPUndoManager getInstance() {
        if (instance == null) {
            instance = new OPUndoManager();
        }
        return instance;
    }

    public void createUndo(Context context, OPUndoInfo undoInfo) {
        createUndo(context, undoInfo, null, null, null);
    }

    public void createUndo(Context context, OPUndoInfo undoInfo, TextView progressLabel, ProgressBar progressBar, View containerView) {
        // Every running timer finishes at once (false), so the earlier event goes out before the
        // new window starts. A copy is walked, so the list may change during onTimerFinish.
        for (OPUndoTimer previous : new ArrayList<>(timers)) {
            previous.onTimerFinish(false);
        }
        OPUndoTimer timer = new OPUndoTimer.Builder()
                .withContext(context)
                .undoInfo(undoInfo)
                .startDate(undoInfo.getCreatedDate())
                .interval(getInterval(context))
                .withProgressLabel(progressLabel)
                .withProgressBar(progressBar)
                .withContainer(containerView)
                .build();
        timers.add(timer);
        timer.start();
    }

    private int getInterval(Context context) {
        try {
            // A missing, empty or non-numeric setting throws NumberFormatException (null
            // included), which gives the 20 below.
            return Integer.parseInt(OPSettingInfo.getUndoDelayInterval(context));
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    /** The running timer of the event whose shipment id is the one given, or null. */
    public OPUndoTimer findUndoTimerForShipmentId(String shipmentId) {
        // Returns the first match. shipmentId must not be null.
        for (OPUndoTimer timer : timers) {
            if (shipmentId.equals(timer.getUndoInfo().getShipmentId())) {
                return timer;
            }
        }
        return null;
    }

    public void removeUndo(Context context, OPUndoInfo undoInfo) {
        for (OPUndoTimer timer : new ArrayList<>(timers)) {
            // Matches by identity, not equals. This only takes the timer off the list. It does not
            // call onTimerFinish.
            if (timer.getUndoInfo() == undoInfo) {
                timers.remove(timer);
            }
        }
    }

    public void createPicUndo(Context context, OPUndoPicInfo undoPicInfo) {
        // No duplicate check: the same path added twice is held twice, and removeUndoPicForPath
        // takes out every entry with that path.
        undoPics.add(undoPicInfo);
    }

    public List<OPUndoPicInfo> getUndoPicForShipmentId(Context context, String shipmentId) {
        List<OPUndoPicInfo> pics = new ArrayList<>();
        for (OPUndoPicInfo pic : undoPics) {
            if (shipmentId.equals(pic.getShipmentId())) {
                pics.add(pic);
            }
        }
        return pics;
    }

    public boolean isUndoPicWithPathAvailable(Context context, String path) {
        for (OPUndoPicInfo pic : undoPics) {
            if (pic.getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    public void removeUndoPicForPath(Context context, String path) {
        for (OPUndoPicInfo pic : new ArrayList<>(undoPics)) {
            if (pic.getPath().equals(path)) {
                undoPics.remove(pic);
            }
        }
    }
}
