/*
 * Base for forum forms: a subclass passes its layout and the ids of its text fields, and
 * implements send to make the matching repository call. Clicking send trims each field's text and
 * runs send in an AsyncTaskBase task. Back on the main thread, the screen either finishes with
 * result 1 or shows a toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.thailand.news.english.R;

import app.core.api.ForumRepository.ActionResult;
import app.core.helper.AsyncTaskBase;
import app.core.util.ErrorLogger;

/**
 * A form of the ARG_MODULE_ID forum: its send button hands the fields to the server in a task.
 * Success gives result code 1 and closes the screen; a refusal shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;
    private final int layoutId;
    private final int[] fieldIds;

    protected ForumFormActivity(int layoutId, int... fieldIds) {
        this.layoutId = layoutId;
        this.fieldIds = fieldIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module id 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(layoutId);
        findViewById(R.id.send).setOnClickListener(v -> {
            String[] values = new String[fieldIds.length];
            for (int i = 0; i < fieldIds.length; i++) {
                // Values keep the order of fieldIds, which is the order that send receives.
                values[i] = ((TextView) findViewById(fieldIds[i])).getText().toString().trim();
            }
            new SendTask().execute(values);
        });
    }

    /** Sends the fields' values, in the order of fieldIds; runs off the main thread. */
    protected abstract ActionResult send(String... values) throws Exception;

    private class SendTask extends AsyncTaskBase<String, Void, ActionResult> {
        @Override
        public ActionResult doInBackground(String... values) {
            try {
                // Exceptions are logged and turned into null, so a network failure reaches
                // onPostExecute the same way as a missing answer.
                return send(values);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ActionResult result) {
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else {
                // A failure, or a refusal with an empty message, falls back to the standard error
                // string.
                String message = result != null && !TextUtils.isEmpty(result.message)
                        ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
