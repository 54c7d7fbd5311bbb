// Stand-in for the platform class kd.bos.form.IFormView, written from this project's calls.
package kd.bos.form;

public interface IFormView {
    void showSuccessNotification(String message, Integer showTime);
}
