/*
 * A month calendar widget built entirely in code: a header with previous and next buttons, a
 * month-and-year title and weekday names; a 6×7 grid of 42 reusable day cells; and a footer with
 * two colored swatches labelled Away and Home. The shown month lives in fCurrentYear and
 * fCurrentMonth (0-11). updateCells walks the shared fCalendar from the date of the first grid
 * cell through 42 consecutive days and asks the adapter for each cell's text, colors and
 * background. Navigation buttons, taps on out-of-month cells and state restore change the month,
 * then clear the selection, refresh the header and refill the cells, in that order.
 */
package com.dormevo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint("ViewConstructor")
public class EacCalendarView extends LinearLayout
{
  /**
   * The adapter must be non-null because it is registered at once; fObserver is a field
   * initializer, so it already exists here. Cells are created and filled before initBody places
   * them, and fCalendar is set before initHeader reads it for the title.
   */
  public EacCalendarView(Context context, AttributeSet attrs, EacCalendarAdapter<?> adapter)
  {
    super(context, attrs);
    Calendar cal = GregorianCalendar.getInstance();
    cal.setTime(new Date());
    fCurrentYear = cal.get(Calendar.YEAR);
    fCurrentMonth = cal.get(Calendar.MONTH);
    // fCalendar starts on the 1st of today's month; updateCells and getMonthYearAsString move it
    // around afterwards.
    fCalendar = new GregorianCalendar(fCurrentYear, fCurrentMonth, 1);
    fCells = new ArrayList<EacCalendarCell>();
    fAdapter = adapter;
    fAdapter.registerDataSetObserver(fObserver);
    initCells();
    updateCells();
    addView(initHeader());
    addView(initBody());
    addView(initFooter());
  }

  /**
   * Runs the same steps as the attribute-taking constructor, for creation from code.
   */
  public EacCalendarView(Context context, EacCalendarAdapter<?> adapter)
  {
    super(context);
    Calendar cal = GregorianCalendar.getInstance();
    cal.setTime(new Date());
    fCurrentYear = cal.get(Calendar.YEAR);
    fCurrentMonth = cal.get(Calendar.MONTH);
    fCalendar = new GregorianCalendar(fCurrentYear, fCurrentMonth, 1);
    fCells = new ArrayList<EacCalendarCell>();
    fAdapter = adapter;
    fAdapter.registerDataSetObserver(fObserver);
    initCells();
    updateCells();
    addView(initHeader());
    addView(initBody());
    addView(initFooter());
  }

  /**
   * Relies on initFooter having given the Home swatch id 456 and a GradientDrawable background.
   */
  public void setHomeTeamColor(int color)
  {
    GradientDrawable gd = (GradientDrawable)findViewById(456).getBackground(); 
    gd.setColor(color);
  }

  /**
   * Relies on initFooter having given the Away swatch id 123 and a GradientDrawable background.
   */
  public void setAwayTeamColor(int color)
  {
    GradientDrawable gd = (GradientDrawable)findViewById(123).getBackground(); 
    gd.setColor(color);
  }

  /**
   * GONE rather than INVISIBLE, so a hidden footer also gives up its layout space.
   */
  public void showFooter(boolean show)
  {
    findViewById(789).setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /* (non-Javadoc)
   * @see android.view.View#onSaveInstanceState()
   */
  @Override
  protected Parcelable onSaveInstanceState()
  {
    // Wraps the parent state together with the shown year and month; onRestoreInstanceState
    // expects exactly this Bundle shape.
    Bundle bundle = new Bundle();
    bundle.putParcelable("super", super.onSaveInstanceState());
    bundle.putInt("currentYear", fCurrentYear);
    bundle.putInt("currentMonth", fCurrentMonth);
    return bundle;
  }

  /* (non-Javadoc)
   * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
   */
  @Override
  protected void onRestoreInstanceState(Parcelable state)
  {
    // The cast assumes the state was produced by onSaveInstanceState above.
    Bundle bundle = (Bundle)state;
    Parcelable p = bundle.getParcelable("super");
    if (p != null)
    {
      super.onRestoreInstanceState(p);
    }
    // Integer.MIN_VALUE marks a missing key, in which case the current year or month is kept.
    int x = bundle.getInt("currentYear", Integer.MIN_VALUE);
    if (x != Integer.MIN_VALUE)
    {
      fCurrentYear = x;
    }
    x = bundle.getInt("currentMonth", Integer.MIN_VALUE);
    if (x != Integer.MIN_VALUE)
    {
      fCurrentMonth = x;
    }
    // Selection is cleared because the cells now map to other dates.
    clearSelectedState();
    updateHeader();
    updateCells();
  }

  public int getCurrentYear()
  {
    return fCurrentYear;
  }

  /**
   * Only stores the year: the header and cells keep showing the old month until a restore or month
   * step redraws both, or an adapter change refills the cells.
   */
  public void setCurrentYear(int year)
  {
    fCurrentYear = year;
  }

  public int getCurrentMonth()
  {
    return fCurrentMonth;
  }

  /**
   * Expects 0 (January) to 11, as Calendar.MONTH does; like setCurrentYear it triggers no redraw.
   */
  public void setCurrentMonth(int month)
  {
    fCurrentMonth = month;
  }

  public EacCalendarAdapter<?> getAdapter()
  {
    return fAdapter;
  }

  /**
   * Used before every month change and before a tapped cell is marked selected.
   */
  public void clearSelectedState()
  {
    for (EacCalendarCell cell : fCells)
    {
      cell.setSelected(false);
    }
  }

  /**
   * Each cell's id is its grid index 0-41 (row * 7 + column), which the out-of-month test and the
   * click handler depend on; these ids stay below the fixed ids 123, 321, 456 and 789 used for
   * other views.
   */
  private void initCells()
  {
    fCells.clear();

    for (int i = 0; i < 42; i++)
    {
      EacCalendarCell cell = new EacCalendarCell(getContext());
      cell.setId(i);
      cell.setOnClickListener(new CellClickHandler(this));
      fCells.add(cell);
    }
  }

  private void updateCells()
  {
    // Vertical orientation stacks header, body and footer. startingWeekday (1 = Sunday) is one
    // more than the number of leading cells taken from the previous month.
    setOrientation(LinearLayout.VERTICAL);
    fCalendar.set(fCurrentYear, fCurrentMonth, 1);
    int currMonthNumDays = fCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    int startingWeekday = fCalendar.get(Calendar.DAY_OF_WEEK);
    int yearNum;
    // yearNum is the year of the previous month, which for January is last year.
    if (fCurrentMonth > 0)
    {
      yearNum = fCurrentYear;
    }
    else
    {
      yearNum = fCurrentYear - 1;
    }
    // For January, month -1 rolls over to a December, which has 31 days in any year.
    fCalendar.set(yearNum, fCurrentMonth - 1, 1); // Move to previous month
    int prevMonthNumDays = fCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    // Set the starting date
    int dayNum = (prevMonthNumDays - (startingWeekday - 1)) + 1;
    // dayNum is the previous month's day shown in the first cell. Example: March 2024 starts on a
    // Friday (6) and February 2024 has 29 days, so dayNum = 29 - 5 + 1 = 25 and cells 0-4 show
    // February 25-29. A month that starts on Sunday (1) gives prevMonthNumDays + 1, which wraps to
    // day 1, and the current month's length becomes the rollover limit.
    if (dayNum > prevMonthNumDays)
    {
      dayNum = dayNum - prevMonthNumDays; 
      prevMonthNumDays = currMonthNumDays;
    }
    int monthNum;
    // A first day above 1 means the first cell lies in the previous month.
    if (dayNum > 1)
    {
      monthNum = fCurrentMonth - 1;      
    }
    else
    {
      monthNum = fCurrentMonth;      
    }
    // Leading cells of January belong to December of the previous year
    if (monthNum < 0)
    {
      // Example: January 2025 starts on a Wednesday (4), so dayNum = 31 - 3 + 1 = 29 and the grid
      // opens on December 29, 2024.
      monthNum = 11;
    }
    else if (monthNum == fCurrentMonth)
    {
      // A grid starting on the 1st belongs to the shown month, so the year goes back from the
      // previous-month value.
      yearNum = fCurrentYear;
    }
    // Move to the date of the first cell
    fCalendar.set(yearNum, monthNum, dayNum);
    
    // Leading and current-month days together fill at least 28 cells, so at most 14 trailing days
    // follow and the rollover limit is never reached a second time.
    for (EacCalendarCell cell : fCells)
    {
      if (fAdapter != null)
      {
        // dayNum is still this cell's day here. Leading cells (first row, ids below 7) showing a
        // day above 7 and trailing cells (ids from 28, where a February starting on Sunday ends)
        // showing a day below 15 are marked out of month.
        cell.setOutOfMonth(((cell.getId() < 7) && (dayNum > 7))||
            ((cell.getId() > 27) && (dayNum < 15)));
        // Out-of-month flag and date are set before the adapter is called, so getCellText and the
        // color and background calls can read them.
        cell.setDate(fCalendar.getTime());
        cell.setText(fAdapter.getCellText(cell));
        int cellTextPressedColor = fAdapter.getCellTextColor(cell,
            android.R.attr.state_pressed);
        int cellTextSelectedColor = fAdapter.getCellTextColor(cell,
            android.R.attr.state_selected);
        int cellTextNormalColor = fAdapter.getCellTextColor(cell,
            0);
        // State sets are matched in order, so pressed wins over selected, and the empty set is the
        // fallback for the normal color fetched with state 0.
        @SuppressWarnings("deprecation")
        ColorStateList csl = new ColorStateList(
            new int [][]
                {
                  new int []{android.R.attr.state_pressed}, 
                  new int []{android.R.attr.state_selected}, 
                  new int []{}
                }, 
                new int [] 
                    {
                      cellTextPressedColor, 
                      cellTextSelectedColor, 
                      cellTextNormalColor
                    }
                );
        cell.setTextColor(csl);
        cell.setBackgroundDrawable(fAdapter.getCellBackground(cell));
      }
      else
      {
        // Without an adapter a cell shows only the zero-padded day of month, e.g. 05.
        cell.setText(String.format("%02d", fCalendar.get(Calendar.DAY_OF_MONTH)));
      }
      ++dayNum;
      // Past December the year is advanced and written to fCalendar before the month is set.
      if (dayNum > prevMonthNumDays)
      {
        dayNum = 1;
        ++monthNum;
        if (monthNum > 11)
        {
          monthNum = 0;
          ++yearNum;
          fCalendar.set(Calendar.YEAR, yearNum);
        }
        // After the first rollover the limit becomes the current month's length.
        prevMonthNumDays = currMonthNumDays;
        fCalendar.set(Calendar.MONTH, monthNum);
      }
      // After the last cell, fCalendar is left on the day after the grid, not on the shown month.
      fCalendar.set(Calendar.DAY_OF_MONTH, dayNum);
    }   
  }

  /**
   * Builds a vertical header holding the button-and-title row and the weekday row over one gray
   * gradient.
   */
  private View initHeader()
  {
    GradientDrawable headerDrawable = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, 
        new int[] {0xFFCCCCCC, 0xFF444444});
    LinearLayout view = new LinearLayout(getContext());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, 
        LayoutParams.WRAP_CONTENT);
    view.setLayoutParams(params);
    view.setBackgroundDrawable(headerDrawable);
    view.setOrientation(LinearLayout.VERTICAL);
    // The upper horizontal layout
    LinearLayout upperView = new LinearLayout(getContext());
    params = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, 
        LayoutParams.WRAP_CONTENT);
    upperView.setLayoutParams(params);
    upperView.setBackgroundColor(Color.TRANSPARENT);
    // * The previous month button
    Button btnPrevMonth = new Button(getContext());
    btnPrevMonth.setTypeface(Typeface.DEFAULT_BOLD);
    btnPrevMonth.setTextSize(18.0f);
    btnPrevMonth.setTextColor(Color.WHITE);
    btnPrevMonth.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);
    btnPrevMonth.setText("<");
    btnPrevMonth.setBackgroundColor(Color.TRANSPARENT);
    btnPrevMonth.setPadding(25, 5, 25, 0);
    params = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, 
        LayoutParams.WRAP_CONTENT);
    btnPrevMonth.setLayoutParams(params);
    btnPrevMonth.setOnClickListener(new PreviousMonthClickHandler(this));
    // * The next month button
    Button btnNextMonth = new Button(getContext());
    btnNextMonth.setTypeface(Typeface.DEFAULT_BOLD);
    btnNextMonth.setTextSize(18.0f);
    btnNextMonth.setTextColor(Color.WHITE);
    btnNextMonth.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);
    btnNextMonth.setText(">");
    btnNextMonth.setBackgroundColor(Color.TRANSPARENT);
    btnNextMonth.setPadding(25, 5, 25, 0);
    params = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, 
        LayoutParams.WRAP_CONTENT);
    btnNextMonth.setLayoutParams(params);
    btnNextMonth.setOnClickListener(new NextMonthClickHandler(this));
    // * The header text view
    TextView txtMonthYear = new TextView(getContext());
    // Id 321 lets updateHeader find the title again after each month change.
    txtMonthYear.setId(321);
    txtMonthYear.setTypeface(Typeface.DEFAULT_BOLD);
    txtMonthYear.setTextSize(18.0f);
    txtMonthYear.setTextColor(Color.WHITE);
    txtMonthYear.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);
    txtMonthYear.setText(getMonthYearAsString());
    txtMonthYear.setGravity(Gravity.CENTER);
    // Weight 1 lets the title take all space between the two buttons.
    params = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, 
        LayoutParams.WRAP_CONTENT,
        1.0f);
    txtMonthYear.setLayoutParams(params);    
    // Add views to upper horizontal layout
    upperView.addView(btnPrevMonth);
    upperView.addView(txtMonthYear);
    upperView.addView(btnNextMonth);
    // The lower horizontal layout
    LinearLayout daysLayout = new LinearLayout(getContext());
    // Labels run from Calendar.SUNDAY (1) to SATURDAY (7), matching the grid, whose column 0 is
    // Sunday because updateCells puts startingWeekday - 1 leading days first.
    daysLayout.setOrientation(LinearLayout.HORIZONTAL);
    daysLayout.setBackgroundColor(Color.TRANSPARENT);
    // * Day views
    for (int i = 1; i < 8; i++)
    {
      TextView txtDay = new TextView(getContext());
      txtDay.setTextColor(Color.WHITE);
      txtDay.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);
      txtDay.setText(DateUtils.getDayOfWeekString(i, DateUtils.LENGTH_MEDIUM));
      txtDay.setGravity(Gravity.CENTER);
      params = new LinearLayout.LayoutParams(
          LayoutParams.FILL_PARENT,
          LayoutParams.WRAP_CONTENT,
          1.0f);
      txtDay.setLayoutParams(params);
     // Add day view to day of week layout
     daysLayout.addView(txtDay);
    }
    view.addView(upperView);
    view.addView(daysLayout);
    return view;
  }

  /**
   * Builds six rows of seven cells; cell j * 7 + i goes to row j, column i, so list index equals
   * grid position. Each row has weight 1, so the rows share the height.
   */
  private View initBody()
  {
    GradientDrawable bodyDrawable = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, 
        new int[] {0xFFCCCCCC, 0xFF444444});
    TableLayout view = new TableLayout(getContext());
    view.setGravity(Gravity.CENTER);
    view.setPadding(0, 0, 0, 0);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, 
        LayoutParams.FILL_PARENT, 
        1.0f);
    view.setLayoutParams(params);
    view.setBackgroundDrawable(bodyDrawable);
    for (int j = 0; j < 6; j++)
    {
      LinearLayout tr = new LinearLayout(getContext());
      tr.setOrientation(LinearLayout.HORIZONTAL);
      TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(
          LayoutParams.FILL_PARENT, 
          LayoutParams.FILL_PARENT, 
          1.0f);
      tr.setLayoutParams(trParams);
      for (int i = 0; i < 7; i++)
      {
        tr.addView(fCells.get(j * 7 + i));
      }
      view.addView(tr);
    }
    view.setStretchAllColumns(true);
    return view;
  }
  
  private View initFooter()
  {
    GradientDrawable footerDrawable = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, 
        new int[] {0xFFCCCCCC, 0xFF444444});
    // The eight radii are four corner pairs, clockwise from top-left, so only the bottom corners
    // are rounded by 10 px.
    footerDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 10, 10, 10, 10});
    LinearLayout view = new LinearLayout(getContext());
    view.setId(789); // Allow this view to be shown/hidden from outside
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, 
        LayoutParams.WRAP_CONTENT);
    view.setLayoutParams(params);
    view.setBackgroundDrawable(footerDrawable);
    view.setOrientation(LinearLayout.HORIZONTAL);
    view.setGravity(Gravity.CENTER);
    view.setPadding(25, 3, 25, 3);

    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, 
        LayoutParams.WRAP_CONTENT, 
        1.0f);
    
    TextView txtAway = new TextView(getContext());
    txtAway.setTextColor(Color.WHITE);
    txtAway.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);
    txtAway.setText("Away");
    txtAway.setPadding(5, 0, 0, 0);
    txtAway.setLayoutParams(textParams);

    TextView txtHome = new TextView(getContext());
    txtHome.setTextColor(Color.WHITE);
    txtHome.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);
    txtHome.setText("Home");
    txtHome.setPadding(5, 0, 0, 0);
    txtHome.setLayoutParams(new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, 
        LayoutParams.WRAP_CONTENT, 
        1.0f));

    GradientDrawable awayDrawable = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, 
        new int[] {0xFFFFFF00, 0xFFFFFF00});
    View viewAwayColor = new View(getContext());
    viewAwayColor.setId(123); // Allow this view to be accessed from outside
    viewAwayColor.setBackgroundDrawable(awayDrawable);
    // This 30×30 px swatch is the view setAwayTeamColor recolors.
    viewAwayColor.setLayoutParams(new LinearLayout.LayoutParams(30, 30));

    GradientDrawable homeDrawable = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, 
        new int[] {0xFFFF00FF, 0xFFFF00FF});
    View viewHomeColor = new View(getContext());
    viewHomeColor.setId(456); // Allow this view to be accessed from outside
    viewHomeColor.setBackgroundDrawable(homeDrawable);
    // This 30×30 px swatch is the view setHomeTeamColor recolors.
    viewHomeColor.setLayoutParams(new LinearLayout.LayoutParams(30, 30));

    view.addView(viewAwayColor);
    view.addView(txtAway);
    view.addView(viewHomeColor);
    view.addView(txtHome);
    
    return view;
  }
  
  private void updateHeader()
  {
    // Assumes initHeader's title view with id 321 is attached.
    TextView txtHeader = (TextView)findViewById(321);
    txtHeader.setText(getMonthYearAsString());
  }

  /**
   * fCalendar is shared with updateCells, so its year, month and day are saved and put back.
   * Formatting the range from the 1st to the last day with FORMAT_NO_MONTH_DAY and
   * FORMAT_SHOW_YEAR yields the month with its year and no day.
   */
  @SuppressWarnings("deprecation")
  private String getMonthYearAsString()
  {
    // Save calendar year, month and date...
    int prevYear = fCalendar.get(Calendar.YEAR);
    int prevMonth = fCalendar.get(Calendar.MONTH);
    int prevDay = fCalendar.get(Calendar.DAY_OF_MONTH);
    // Span the whole current month
    fCalendar.set(fCurrentYear, fCurrentMonth, 1);
    long start = fCalendar.getTimeInMillis();
    fCalendar.set(Calendar.DAY_OF_MONTH, fCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    String monthYear = DateUtils.formatDateRange(getContext(), start, fCalendar.getTimeInMillis(),
        DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    // Restore calendar year, month and day
    fCalendar.set(prevYear, prevMonth, prevDay);

    return monthYear;
  }

  /**
   * Wraps January (0) of 2024 to December (11) of 2023; otherwise the month is simply decremented.
   */
  private void decrementMonth()
  {
    if (fCurrentMonth == 0)
    {
      --fCurrentYear;
      fCurrentMonth = 11;
    }
    else
    {
      --fCurrentMonth;
    }
    clearSelectedState();
    updateHeader();
    updateCells();
  }

  /**
   * Wraps December (11) of 2024 to January (0) of 2025; otherwise the month is simply incremented.
   */
  private void incrementMonth()
  {
    if (fCurrentMonth == 11)
    {
      ++fCurrentYear;
      fCurrentMonth = 0;
    }
    else
    {
      ++fCurrentMonth;
    }
    clearSelectedState();
    updateHeader();
    updateCells();
  }

  /**
   * With no adapter, a tap changes neither the selection nor the month.
   */
  private class CellClickHandler implements OnClickListener
  {
    public CellClickHandler(EacCalendarView owner)
    {
      fOwner = owner;
    }

    public void onClick(View v)
    {
      EacCalendarAdapter<?> adapter = fOwner.getAdapter();
      if (adapter != null)
      {
        fOwner.clearSelectedState();
        // The tapped cell is selected first; a month change below clears that selection again
        // through clearSelectedState.
        v.setSelected(true);
        EacCalendarCell cell = (EacCalendarCell)v;
        // Out-of-month cells lie in the first row (ids 0-6) or from id 28 on, so the cutoff of 8
        // sends leading days to the previous month and trailing days to the next. In-month taps go
        // to the adapter.
        if (cell.getOutOfMonth())
        {
          if (cell.getId() < 8)
          {
            fOwner.decrementMonth();
          }
          else
          {
            fOwner.incrementMonth();
          }
        }
        else
        {
          adapter.onClick(cell);
        }
      }
    }

    private EacCalendarView fOwner;
  }
 
  /**
   * Attached to the header's < button.
   */
  private class PreviousMonthClickHandler implements OnClickListener
  {
    public PreviousMonthClickHandler(EacCalendarView owner)
    {
      fOwner = owner;
    }

    public void onClick(View v)
    {
      fOwner.decrementMonth();
    }

    private EacCalendarView fOwner;
  }
  
  /**
   * Attached to the header's > button.
   */
  private class NextMonthClickHandler implements OnClickListener
  {
    public NextMonthClickHandler(EacCalendarView owner)
    {
      fOwner = owner;
    }

    public void onClick(View v)
    {
      fOwner.incrementMonth();
    }

    private EacCalendarView fOwner;
  }

  private int fCurrentYear;
  private int fCurrentMonth;
  private GregorianCalendar fCalendar;
  private ArrayList<EacCalendarCell> fCells;
  private EacCalendarAdapter<?> fAdapter;
  /**
   * Adapter notifications refill the cells but leave the header and the selection untouched.
   */
  private DataSetObserver fObserver = new DataSetObserver()
  {
    @Override
    public void onChanged()
    {
      updateCells();
    }

    @Override
    public void onInvalidated()
    {
      updateCells();
    }
  };
}
