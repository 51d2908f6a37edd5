/*
 * Runs MainActivity.saveUrl with the path and url fixed at construction, so the save can be handed
 * to a thread or executor. An IOException from it is printed and the task then simply ends.
 */
package ru.norvilio.norvilio.light;

import java.io.IOException;

/**
 * Wraps saveUrl as a Runnable; an IO error is only printed and never reaches the caller.
 */
class SaveUrlTask implements Runnable {
    final MainActivity activity;
    final String path;
    final String url;

    SaveUrlTask(MainActivity activity, String path, String url) {
        this.activity = activity;
        this.path = path;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            this.activity.saveUrl(this.path, this.url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
