/*
 * A month calendar: a header with the month and prev/next buttons, a weekday row, and a pager of
 * month pages, each a 6 x 7 grid of cells inflated from the subclass's getItemLayout and filled by
 * itemUpdate. Paging reports the new month through EventHandler.onMonthChanged; a tap on a cell of
 * the page's month that is selectable goes to onSelected, any other cell to onBlankClicked. Days
 * are depochs (local epoch day numbers).
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class SCalendarView extends LinearLayout {
    private static final String TAG = "SCalendarView";

    /**
     * Six weeks of seven days give 42 cells, which hold any month whatever weekday it starts on.
     */
    private static final int ROWS = 6;
    private static final int COLS = 7;
    /**
     * Pager position 0 is January 1970, and position i is i months later.
     */
    private static final LocalDate FIRST_MONTH = LocalDate.of(1970, 1, 1);
    /**
     * 2760 pages, the last being December 2199.
     */
    private static final int MONTH_COUNT = 12 * 230;

    public interface EventHandler {
        void onMonthChanged(int monthBeginDepoch);

        boolean onSelected(int depoch, int row, int col);

        void onBlankClicked(int depoch, int row, int col);

        void onScrollStatusChanged(boolean isScrolling);
    }

    private final ViewPager2 mPager;
    private final TextView mTvTitle;
    private final PageAdapter mAdapter = new PageAdapter();
    /**
     * Holders bound and not yet recycled. They are added in onBindViewHolder and removed in
     * onViewRecycled, so update() redraws only these.
     */
    private final Set<PageHolder> mBoundPages = new HashSet<>();
    /**
     * A Calendar weekday number (1 Sunday to 7 Saturday) for the default locale, read once at
     * construction.
     */
    private final int mFirstDayOfWeek;
    private EventHandler mEventHandler;
    /**
     * A sentinel no real month start equals, so the first monthShown always reports.
     */
    private int mMonthBeginDepoch = Integer.MIN_VALUE;
    /**
     * Lets onScrollStatusChanged fire only when the scrolling state flips.
     */
    private boolean mScrolling;

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.slib_calendar_view, this, true);
        mPager = findViewById(R.id.slib_cal_vp_pages);
        mTvTitle = findViewById(R.id.slib_cal_tv_title);
        mFirstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();

        LinearLayout layWeek = findViewById(R.id.slib_cal_lay_week);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int col = 0; col < COLS; col++) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            // getShortWeekdays is indexed by Calendar weekday numbers 1 to 7. With Monday first
            // (2), col 0 gives (1+0)%7+1 = 2, Monday, and col 6 gives (1+6)%7+1 = 1, Sunday.
            tv.setText(names[(mFirstDayOfWeek - 1 + col) % COLS + 1]);
            // Zero width with weight 1 makes the seven columns equally wide.
            layWeek.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        findViewById(R.id.slib_cal_btn_prev).setOnClickListener(v -> {
            // The month is reported later through onPageSelected; the subclass hook runs right
            // after the page change starts.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            onPrevBtnClicked();
        });
        findViewById(R.id.slib_cal_btn_next).setOnClickListener(v -> {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            onNextBtnClicked();
        });
    }

    protected abstract int getItemLayout();

    protected abstract boolean selectable(int epochDay);

    /**
     * Fills the cell rootView for epochDay on the page of pageMonthBegin; monthBeginDepoch is the
     * first day of epochDay's own month. Returns whether the cell belongs to the page's month.
     */
    protected abstract boolean itemUpdate(ViewGroup rootView, int pageMonthBegin, int epochDay,
                                          int row, int col, int monthBeginDepoch);

    protected abstract void onPrevBtnClicked();

    protected abstract void onNextBtnClicked();

    /**
     * Strictly later than the day from SDateTime.getDepoch(0); that day itself is not in the
     * future.
     */
    public boolean inFuture(int epochDay) {
        return epochDay > SDateTime.getDepoch(0);
    }

    public boolean isToday(int epochDay) {
        return epochDay == SDateTime.getDepoch(0);
    }

    /**
     * Reports the current month to the handler before any cell is drawn, then shows it.
     */
    public void init(EventHandler handler) {
        mEventHandler = handler;
        int today = todayIndex();
        // Called before setAdapter, so the handler hears of the month before itemUpdate runs for
        // any cell.
        monthShown(today);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(today, false);
        // Registered after the jump to today. If the jump is still reported for the same month,
        // monthShown does not report it twice.
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                monthShown(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Both dragging and settling count as scrolling, so one drag followed by a settle
                // gives a single true.
                boolean scrolling = state != ViewPager2.SCROLL_STATE_IDLE;
                if (scrolling == mScrolling) return;
                mScrolling = scrolling;
                if (mEventHandler != null) mEventHandler.onScrollStatusChanged(scrolling);
            }
        });
    }

    /**
     * Redraws the cells of the pages on hand; the month is not reported again.
     */
    public void update() {
        for (PageHolder holder : mBoundPages) {
            bindPage(holder);
        }
    }

    public void returnToday() {
        mPager.setCurrentItem(todayIndex(), false);
    }

    /**
     * Centre of the cell in this view's coordinates, or null before the grid is laid out.
     */
    public PointF getCenterPoint(int row, int col) {
        // Cells are taken as equal parts of the pager, whose left and top are relative to this
        // view. For example, a 700 x 600 pager at (0, 100) has 100 x 100 cells, and row 1, col 2
        // has its centre at (250, 250).
        if (mPager.getWidth() == 0 || mPager.getHeight() == 0) return null;
        float cellW = mPager.getWidth() / (float) COLS;
        float cellH = mPager.getHeight() / (float) ROWS;
        return new PointF(mPager.getLeft() + (col + 0.5f) * cellW,
                mPager.getTop() + (row + 0.5f) * cellH);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square cells: the pager is six cells high.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // The division comes first so the height is whole cells: a width of 705 gives 705/7 = 100,
        // hence a height of 600.
        int height = width / COLS * ROWS;
        ViewGroup.LayoutParams lp = mPager.getLayoutParams();
        // Layout params are only changed when the height differs, and never for a zero width.
        if (width > 0 && lp.height != height) {
            lp.height = height;
            mPager.setLayoutParams(lp);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static int todayIndex() {
        LocalDate today = LocalDate.ofEpochDay(SDateTime.getDepoch(0));
        // For March 2024: (2024 - 1970) * 12 + 3 - 1 = 650.
        return (today.getYear() - FIRST_MONTH.getYear()) * 12 + today.getMonthValue() - 1;
    }

    private static int monthBegin(int index) {
        // Index 650 gives 1970-01-01 plus 650 months, which is 2024-03-01 as an epoch day.
        return (int) FIRST_MONTH.plusMonths(index).toEpochDay();
    }

    private static int monthBeginOf(int depoch) {
        return (int) LocalDate.ofEpochDay(depoch).withDayOfMonth(1).toEpochDay();
    }

    private void monthShown(int index) {
        int begin = monthBegin(index);
        // The locale chooses the order of year and full month name from the yyyyMMMM skeleton.
        SimpleDateFormat fmt = new SimpleDateFormat(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMM"), Locale.getDefault());
        // Date takes milliseconds, hence the factor 1000 on the value from
        // SDateTime.getDayBeginEpoch.
        mTvTitle.setText(fmt.format(new Date(SDateTime.getDayBeginEpoch(begin) * 1000L)));
        // The title is always refreshed, but the handler is told only when the month differs from
        // the last one reported.
        if (begin == mMonthBeginDepoch) return;
        mMonthBeginDepoch = begin;
        if (mEventHandler != null) mEventHandler.onMonthChanged(begin);
    }

    /**
     * Depoch of the first cell: the start of the week holding the month's first day.
     */
    private int firstCell(int pageMonthBegin) {
        // java.time numbers Monday 1 to Sunday 7; modulo 7 gives Sunday 0 to Saturday 6, which is
        // the Calendar weekday minus 1.
        int dow = LocalDate.ofEpochDay(pageMonthBegin).getDayOfWeek().getValue() % 7;
        // 1 March 2024 is a Friday, so dow is 5. Sunday-first gives (5-0+7)%7 = 5, starting on
        // Sunday 25 February; Monday-first gives (5-1+7)%7 = 4, starting on 26 February. Adding
        // COLS keeps the value non-negative.
        return pageMonthBegin - (dow - (mFirstDayOfWeek - 1) + COLS) % COLS;
    }

    private void bindPage(PageHolder holder) {
        int pageMonthBegin = monthBegin(holder.index);
        int first = firstCell(pageMonthBegin);
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                int depoch = first + row * COLS + col;
                ViewGroup cell = holder.cells[row][col];
                // Whether a cell belongs to the page's month is decided by the subclass, not
                // computed here.
                boolean inMonth = itemUpdate(cell, pageMonthBegin, depoch, row, col, monthBeginOf(depoch));
                final int r = row, c = col;
                // The listener is replaced on each bind. inMonth is fixed when the cell is bound,
                // while selectable is asked at tap time.
                cell.setOnClickListener(v -> {
                    if (mEventHandler == null) return;
                    // The boolean that onSelected returns is not used.
                    if (inMonth && selectable(depoch)) mEventHandler.onSelected(depoch, r, c);
                    else mEventHandler.onBlankClicked(depoch, r, c);
                });
            }
        }
    }

    /**
     * The cell grid is filled once on creation and reused whenever the holder is bound to another
     * month.
     */
    private static class PageHolder extends RecyclerView.ViewHolder {
        final ViewGroup[][] cells = new ViewGroup[ROWS][COLS];
        int index;

        PageHolder(View itemView) {
            super(itemView);
        }
    }

    private class PageAdapter extends RecyclerView.Adapter<PageHolder> {
        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout page = new LinearLayout(parent.getContext());
            page.setOrientation(VERTICAL);
            // ViewPager2 requires its pages to fill it in both directions.
            page.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            PageHolder holder = new PageHolder(page);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            for (int row = 0; row < ROWS; row++) {
                LinearLayout layRow = new LinearLayout(parent.getContext());
                // Zero height with weight 1 shares the page's height equally among the six rows,
                // which together with onMeasure makes the cells square.
                page.addView(layRow, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                for (int col = 0; col < COLS; col++) {
                    // Inflating against layRow without attaching gives the cell's layout its
                    // parent type, and the weighted params then replace its own.
                    ViewGroup cell = (ViewGroup) inflater.inflate(getItemLayout(), layRow, false);
                    layRow.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                    holder.cells[row][col] = cell;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            holder.index = position;
            // Being a set, it keeps a holder once even when that holder is bound again to another
            // position.
            mBoundPages.add(holder);
            bindPage(holder);
        }

        @Override
        public void onViewRecycled(@NonNull PageHolder holder) {
            // A recycled holder leaves the set, so update() no longer redraws it.
            mBoundPages.remove(holder);
        }

        @Override
        public int getItemCount() {
            return MONTH_COUNT;
        }
    }
}
