/*
 * Turns popup actions into model changes: each public method adjusts DateModel and then calls the
 * view's updateView so the popup redraws from the new model state.
 */
package com.obnonor.client.component.calendar;

import java.util.Calendar;

public class DateController {

    protected DateModel _model;
    protected NDatePopup _view;

    public DateController(DateModel model, NDatePopup view) {
        _model = model;
        _view = view;
    }

    public void addMonth(int i) {
        _model.add(Calendar.MONTH, i);
        _view.updateView();
    }

    public void addYear(int i) {
        _model.add(Calendar.YEAR, i);
        _view.updateView();
    }

    public void setDate(String day) {
        // The parsed number is a grid position, as DateModel.setDate(int) reads it; non-numeric
        // text throws NumberFormatException.
        _model.setDate(Integer.parseInt(day));
        _view.updateView();
    }

    public void setToNow() {
        _model.setToNow();
        rewind();
    }

    public void rewind() {
        _model.setCurrent();
        _view.updateView();
    }

}
