// Stand-in for the platform's form view, written from this project's calls: it records what was shown.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class FormView implements IFormView {
    public record Notification(String message, Integer showTime) {
    }

    private final List<Notification> notifications = new ArrayList<>();

    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        notifications.add(new Notification(message, showTime));
    }

    public List<Notification> getNotifications() {
        return notifications;
    }
}
