/*
 * Activity for the quiz screen whose creation only inflates activity_quiz_mode; it also declares
 * the string arrays currentQuizPrashn, correctAns, four option arrays and explainationText, plus
 * an empty setQuizFields.
 */
package pelsavex.deled.btc.up.Quiz;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pelsavex.deled.btc.up.R;

public class QuizMode extends AppCompatActivity {
    String[] currentQuizPrashn;
    String []correctAns;
    String []optionA;
    String[] OptionB;
    String[] optionC;
    String[] optionD;
    String[] explainationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_mode);
    }
    public void setQuizFields() {
    }
}
