/*
 * Loads the bundled FAQ JSON in onCreate and turns it into a two-level expandable list, one group
 * per question with a single child holding its answer. loadFaq parses the data and never returns
 * null, so onCreate loops without checks. Entries without a question are dropped, and the empty
 * text shows when none remain.
 */
package co.evmetec.hoponv2.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.common.HOCrashManager;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v0.FAQV0;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Frequently asked questions from the drawer. The questions and answers ship with the app in
 * raw/faq, a JSON array of FAQV0; each question expands to its answer.
 */
public class FAQ extends AppCompatActivity {

    /**
     * Key shared by the group and child maps and by both from-arrays of the adapter; each map
     * holds its text under it.
     */
    private static final String KEY_TEXT = "text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.screens_faq_title);

        List<Map<String, String>> questions = new ArrayList<>();
        List<List<Map<String, String>>> answers = new ArrayList<>();
        for (FAQV0 faq : loadFaq()) {
            // Null entries and entries without a question are skipped; a missing answer becomes an
            // empty string, so the group still has its child row.
            if (faq == null || faq.question == null) continue;
            questions.add(Collections.singletonMap(KEY_TEXT, faq.question));
            Map<String, String> answer = new HashMap<>();
            answer.put(KEY_TEXT, faq.answer == null ? "" : faq.answer);
            // A one-element child list, so each question expands to exactly one row.
            answers.add(Collections.singletonList(answer));
        }

        ExpandableListView list = findViewById(R.id.faq_list);
        list.setAdapter(new SimpleExpandableListAdapter(this,
                questions, android.R.layout.simple_expandable_list_item_1,
                new String[]{KEY_TEXT}, new int[]{android.R.id.text1},
                answers, android.R.layout.simple_list_item_1,
                new String[]{KEY_TEXT}, new int[]{android.R.id.text1}));
        // Visible only when nothing usable was parsed, which includes a failed load.
        findViewById(R.id.faq_empty).setVisibility(questions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * An unreadable resource gives an empty list, shown as the empty text.
     */
    private FAQV0[] loadFaq() {
        try (InputStream in = getResources().openRawResource(R.raw.faq);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty resource; that becomes an empty array below.
            FAQV0[] faqs = new Gson().fromJson(reader, FAQV0[].class);
            return faqs == null ? new FAQV0[0] : faqs;
        } catch (IOException | JsonParseException e) {
            HOCrashManager.getInstance().logException(e);
            return new FAQV0[0];
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
