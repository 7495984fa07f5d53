/*
 * Screen that collects a feedback message, with an optional reply address and meter model, adds
 * the Android API level and the phone's brand and model, and mails the text through the
 * MailManager singleton. Sending is asynchronous. A "submitting" toast appears first. The success
 * or failure toast comes later from the mail callback, which is moved back onto the UI thread.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bradario.Multimeter.tools.MailManager;
import com.brinodex.MultimeterBLE.R;

public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        final EditText emailEdit = (EditText)findViewById(R.id.feedback_email_address_ed);
        final EditText modelEdit = (EditText)findViewById(R.id.feedback_model_ed);
        final EditText contentEdit = (EditText)findViewById(R.id.feedback_content_ed);
        findViewById(R.id.feedback_commit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the content field is required. The email and model fields may be empty and
                // are then sent as blank values after their labels.
                String content = contentEdit.getText().toString();
                if (content.isEmpty()){
                    Toast.makeText(FeedbackActivity.this, getResources().getText(R.string.feedback_content_blank_toast), Toast.LENGTH_LONG).show();
                    return;
                }
                String emailAddress = emailEdit.getText().toString();
                String model = modelEdit.getText().toString();
                // SDK_INT is the numeric API level, for example 30, not the release name.
                String androidVer = String.valueOf(Build.VERSION.SDK_INT);
                String phoneModel = Build.BRAND + " " + Build.MODEL;
                StringBuilder emailContent = new StringBuilder();
                // Builds a plain text body of labelled fields, one per line. The user's content
                // goes last, so multi-line content stays at the end of the message.
                emailContent.append("用户邮箱:").append(emailAddress)
                        .append("\n")
                        .append("万用表设备型号：").append(model)
                        .append("\n")
                        .append("android 版本：").append(androidVer)
                        .append("\n")
                        .append("厂家型号：").append(phoneModel)
                        .append("\n")
                        .append("意见内容:").append(content);
                // Passing the callback here replaces whatever listener the shared MailManager
                // held, so the last screen to submit receives the result.
                MailManager.getInstance().sendMail("意见反馈", emailContent.toString(), new MailManager.OnMailResult() {
                    @Override
                    public void onResult(final Boolean success) {
                        // onResult is called from the mail task's background thread, so the Toast
                        // has to be posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int res;
                                if (success){
                                    res = R.string.feedback_submit_success;
                                }else{
                                    res = R.string.feedback_submit_failure;
                                }
                                Toast.makeText(FeedbackActivity.this, getResources().getText(res), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                // Shown as soon as sendMail returns, before the send has finished, so it normally
                // appears before the result toast.
                Toast.makeText(FeedbackActivity.this, getResources().getText(R.string.feedback_submitting_toast), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
