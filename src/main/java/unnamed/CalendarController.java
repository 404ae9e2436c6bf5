/*
 * Turns month, year and day edits into calls on the DateModel, each followed by the view's Yl
 * call. reset calls the model's dl and then does what refreshView does: a pl call on the model,
 * then Yl.
 */
package unnamed;

import com.obnonor.client.component.calendar.DateModel;
import com.obnonor.client.component.calendar.rd;

import java.util.Calendar;

public class CalendarController {

    protected rd view;
    protected DateModel model;

    public CalendarController(DateModel model, rd view) {
        this.model = model;
        this.view = view;
    }

    public void setMonth(int mth) {
        model.Xi(Calendar.MONTH, mth);
        view.Yl();
    }

    public void setYear(int yr) {
        model.Xi(Calendar.YEAR, yr);
        view.Yl();
    }

    public void setValueFromString(String dayString) {
        // Non-numeric text such as "" or "3a" makes parseInt throw NumberFormatException before
        // the model is touched.
        int day = Integer.parseInt(dayString);
        model.Zi(day);
        view.Yl();
    }

    public void reset() {
        model.dl();
        refreshView();
    }

    public void refreshView() {
        model.pl();
        view.Yl();
    }

}
