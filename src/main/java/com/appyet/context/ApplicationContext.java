/*
 * Builds the app-wide services once per process start; screens and fragments reach them through
 * its public fields.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.api.ForumRepository;
import app.core.config.ForumSettings;
import app.core.config.Settings;
import app.core.service.Analytics;
import app.core.service.ModuleRepository;
import app.core.service.SelectionState;
import app.core.service.UiController;
import app.core.service.UserRepository;

/** The app's shared state and services. */
public class ApplicationContext extends Application {
    public ModuleRepository moduleRepository;
    public ForumRepository forumRepository;
    public UserRepository userRepository;
    public Settings settings;
    public ForumSettings forumSettings;
    public Analytics analytics;
    public UiController uiController;
    public SelectionState selectionState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialised before any of its image views is inflated.
        Fresco.initialize(this);
        moduleRepository = new ModuleRepository(this);
        // The forum repository takes the module repository, so that one is built first.
        forumRepository = new ForumRepository(moduleRepository);
        userRepository = new UserRepository(this);
        settings = new Settings(this);
        forumSettings = new ForumSettings(this);
        analytics = new Analytics();
        uiController = new UiController();
        selectionState = new SelectionState();
    }

    /** The fragments start screens from this context, outside any activity, so in a new task. */
    @Override
    public void startActivity(Intent intent) {
        // Adding the flag here covers every start made through the application, whatever the
        // caller set.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
