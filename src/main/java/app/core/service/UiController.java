package app.core.service;

/** Whether the main screen's bars are shown; kept in step with MainActivity's bars. */
public class UiController {
    public boolean barsShown = true;

    public void show() {
        barsShown = true;
    }

    public void hide() {
        barsShown = false;
    }
}
