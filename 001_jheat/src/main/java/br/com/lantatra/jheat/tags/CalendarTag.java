/*
 * JSP tag that renders a month or week calendar as an HTML table, with navigation buttons whose
 * onClick handlers reload it through JHeat.GetBody. doStartTag opens the table and includes the
 * body, during which cell contents can be registered with addBodyContent. doEndTag then fills a
 * missing day, month or year through updateDateSelect, writes the navigation row from
 * createViewControl and the grid from createBody, and closes the table. Each cell's content is
 * looked up in bodiesContent by exact date, weekday, month or a general key, and the map is
 * cleared once the grid is built.
 */
package br.com.lantatra.jheat.tags;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class CalendarTag extends JHeatTag{
	
	private static final long serialVersionUID = 9004237302871183389L;
	
	/**
	 * The two values of mode compared throughout; mode must be set before doEndTag, since every
	 * render step calls mode.equals.
	 */
	private static String MODE_WEEK = "week"; 
	private static String MODE_MONTH = "month";
	/**
	 * Fallback key of bodiesContent, used by getContent when no date, weekday or month key has
	 * content.
	 */
	public static String  KEY_GENERAL = "general";
	/**
	 * Locale for weekday and month names, so weekday and month keys of bodiesContent must be its
	 * abbreviations in upper case.
	 */
	public static Locale LOCALE_PT_BR = new Locale("pt", "BR");
	
	private String name;
	
	/**
	 * Cell contents keyed by group: a ddMMyyyy date, an upper-case weekday or month abbreviation,
	 * or KEY_GENERAL.
	 */
	private Map<String, String> bodiesContent = new HashMap<String, String>();
	
	/**
	 * Selected year, month (1 to 12) and day; updateDateSelect replaces all three when any of them
	 * is null or 0.
	 */
	private Integer yearSelected;
	/**
	 * Year range of the month-mode year chooser; both are unboxed there, so they must be set in
	 * month mode.
	 */
	private Integer firstYear;
	private Integer lastYear;
	private Integer monthSelected;
	private Integer daySelected;
	private String mode;
	/**
	 * Bounds in dd/MM/yyyy form that updateDateSelect uses when picking a default date.
	 */
	private String minDate;
	private String maxDate;
	
	

	
	public String getName() {
		return this.name;
	}

	
	public void setName(String name) {
		this.name = name;
	}
	
 
	public Integer getYearSelected() {
		return this.yearSelected;
	}


	public void setYearSelected(Integer yearSelected) {
		this.yearSelected = yearSelected;
	}


	public Integer getFirstYear() {
		return this.firstYear;
	}


	public void setFirstYear(Integer firstYear) {
		this.firstYear = firstYear;
	}


	public Integer getLastYear() {
		return this.lastYear;
	}


	public void setLastYear(Integer lastYear) {
		this.lastYear = lastYear;
	}


	public Integer getMonthSelected() {
		return this.monthSelected;
	}


	public void setMonthSelected(Integer monthSelected) {
		this.monthSelected = monthSelected;
	}


	public Integer getDaySelected() {
		return this.daySelected;
	}


	public void setDaySelected(Integer daySelected) {
		this.daySelected = daySelected;
	}

	
	
	public String getMode() {
		return this.mode;
	}

	
	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setMinDate(String minDate){
		this.minDate = minDate;
	}
	
	public String getMinDate(){
		return this.minDate;
	}
	
	public void setMaxDate(String maxDate){
		this.maxDate = maxDate;
	}

	public String getMaxDate(){
		return this.maxDate;
	}	
    /**
	 * monta o Calendar com a data selecionada;
	 */
	public Calendar getDateSelected(){
		// Starts from the current date and overrides only the fields that are set and positive,
		// converting the 1-based month to Calendar's 0-based one, e.g. monthSelected 3 sets MONTH
		// to 2; a month outside 1 to 12 keeps the current month. Since the calendar is not
		// lenient, a day past the month's length makes the next field read throw
		// IllegalArgumentException. Each call returns a new Calendar, so callers may move it
		// freely.
		Calendar cal = new GregorianCalendar();
		cal.setLenient(false);
			
		if(monthSelected != null && monthSelected > 0 && monthSelected < 13){
			cal.set(Calendar.MONTH, monthSelected - 1);
		}
		if(yearSelected != null && yearSelected > 0){
			cal.set(Calendar.YEAR, yearSelected);
		}
		if(daySelected != null && daySelected > 0){
			cal.set(Calendar.DAY_OF_MONTH, daySelected);
		}
		
		return cal;
	}


	public int doStartTag() throws JspException{
	
		this.write("\n<div style=\"text-align:align;\">");
		this.write("\n<table style=\"width: 100%; \">");
		this.write("\n<tbody>");				
		// EVAL_BODY_INCLUDE lets the body run, and so register contents, before doEndTag renders
		// the rows.
		return EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {
	    // The default date is chosen before rendering because the navigation and the grid both
	    // read the selected fields; a min or max date that fails to parse only prints the trace,
	    // and the fields keep their values.
	    try {
            updateDateSelect();
        } catch (ParseException e) {
            e.printStackTrace();
        }
		this.write(createViewControl());
		this.write(createBody());
		this.write("\n</tbody>");
		this.write("\n</table>");
		this.write("\n</div>");				 
		return super.doEndTag();
	}

	private String createBody(){
		StringBuilder builder = new StringBuilder();
		builder.append("\n\t<tr>");
		builder.append("\n\t\t<td colspan=\"2\" valign=\"top\">");
		builder.append("\n\t\t\t<div id=\"calendarBodyDiv\">");
		builder.append("\n\t\t\t\t<table style=\"border-collapse: separate;\">");
		builder.append("\n\t\t\t\t\t<tbody>");

		// Header row first, then the day rows, inside the same tbody.
		this.createHeadWeek(builder);
		
		this.createDayOfWeekCalendar(builder);

		
		builder.append("\n\t\t\t\t\t\t\t</tbody>");
		builder.append("\n\t\t\t\t\t\t\t</table>");
		builder.append("\n\t\t\t\t\t\t\t</div>");
		builder.append("\n\t\t\t\t\t\t\t</td>");
		builder.append("\n\t\t\t\t\t\t\t</tr>");
		// Contents are dropped after use so a reused instance starts its next render with an empty
		// map.
		bodiesContent.clear();
		return builder.toString();
	}

	private void createHeadWeek(StringBuilder builder){
		FastDateFormat dateFormatMonth = FastDateFormat.getInstance("EEE", LOCALE_PT_BR);
		FastDateFormat dateFormatWeek = FastDateFormat.getInstance("EEE dd/MM", LOCALE_PT_BR);
		Calendar cal = this.getDateSelected();
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so adding 1 minus it moves back to Sunday,
		// e.g. a Wednesday (4) moves back three days.
		cal.add(Calendar.DAY_OF_MONTH, 1 - cal.get(Calendar.DAY_OF_WEEK));//primeiro dia da primeira semana

		builder.append("\n\t\t\t\t\t\t<tr>");
		for(int i = 1; i <= 7; i++){
			builder.append("\n\t\t\t\t\t\t\t<td class=\"columnHeading\">");
			// Month mode shows only the weekday abbreviation; otherwise each header also carries
			// its dd/MM date.
			if(mode.equals(CalendarTag.MODE_MONTH)){				
				builder.append(dateFormatMonth.format(cal));
			}else{
				builder.append(dateFormatWeek.format(cal));
			}
			builder.append("</td>");
			cal.add(Calendar.DATE, 1);
		}
		
		builder.append("\n\t\t\t\t\t\t</tr>");
	}
	
	private void createDayOfWeekCalendar(StringBuilder builder){
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");		
		Calendar calendar = getDateSelected();
		FastDateFormat dateFormat;

		calendar.setFirstDayOfWeek(Calendar.SUNDAY);

		// checkField and compareValue decide how long the fill loop runs: by default while the
		// month stays the selected one.
		int checkField = Calendar.MONTH;
		int compareValue = calendar.get(checkField);
		// A Saturday equal to this day gets no row break, so no empty row follows the last day.
		int lastDayOfMount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);//calcula qual o último dia do mês
		
		//caso seja para montar apenas uma semana muda o campo de verificação 
		if(mode.equals(CalendarTag.MODE_WEEK)){
			// Week mode moves forward to Saturday and keeps its day of month as the last day, then
			// goes back six days to Sunday; the loop then runs while WEEK_OF_YEAR matches, which
			// counts weeks from Sunday because of setFirstDayOfWeek above.
			calendar.add(Calendar.DAY_OF_MONTH, 7 - calendar.get(Calendar.DAY_OF_WEEK));
			lastDayOfMount = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.add(Calendar.DAY_OF_MONTH, 1 - calendar.get(Calendar.DAY_OF_WEEK)); //primeiro dia da primeira semana
			checkField = Calendar.WEEK_OF_YEAR;
			compareValue = calendar.get(checkField);
			
		}else if(mode.equals(CalendarTag.MODE_MONTH)){ //caso for montar um mês seta o primeiro dia do mês
			// Month mode starts at day 1; compareValue was taken earlier but refers to the same
			// month.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int dayNumber = 0;
		
		//termina de montar a primeira semana do mês, se tiver dias de outro mês deixa vazio
		builder.append("\n\t\t\t\t\t\t<tr>");
		// Blank cells pad the first row up to the start day, e.g. a month starting on Tuesday (3)
		// gets two blanks for Sunday and Monday; a week always starts on Sunday, so it gets none.
		for(int dow = 1; dow < dayOfWeek; dow++){
			builder.append("\n\t\t\t\t\t\t\t<td id=\"date"+ dayNumber++ +"\">&nbsp;</td>");
		}
		dateFormat = FastDateFormat.getInstance("yyyyMMdd");
		String classCell = "monthViewCell";
		
		if(mode.equals(CalendarTag.MODE_WEEK)){
			classCell = "weekViewCell";
		}
		
		//preenche a grade do calendário
		while(calendar.get(checkField) == compareValue){
			int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			
			// dayNumber numbers every cell in order, blanks included, to build the date ids.
			builder.append("\n\t\t\t\t\t\t\t<td id=\"date"+ dayNumber++ 	+"\" valign=\"top\" class=\""+ classCell +"\" >");
			// Inner div ids use the cell's date as yyyyMMdd, so each day in the grid has its own
			// id.
			builder.append("\n\t\t\t\t\t\t\t<div id=\""+ dateFormat.format(calendar) +"\">");
			builder.append("\n\t\t\t\t\t\t\t<div class=\"contentCell\" id=\"content"+ dateFormat.format(calendar) +"\">");
			
			if(mode.equals(CalendarTag.MODE_MONTH)){
				builder.append(dayOfMonth +"<br/>");
			}
			
			builder.append(this.getContent(calendar.getTime()));
			
			builder.append("\n\t\t\t\t\t\t\t</div>");
			builder.append("\n\t\t\t\t\t\t\t</div>");
			builder.append("\n\t\t\t\t\t\t\t</td>");
						
			// A row closes after each Saturday except lastDayOfMount, whose row is closed by the
			// trailing code.
			if(dayOfWeek == Calendar.SATURDAY && calendar.get(Calendar.DAY_OF_MONTH) != lastDayOfMount){
				builder.append("\n\t\t\t\t\t\t</tr>");
				builder.append("\n\t\t\t\t\t\t<tr>");
			}
			calendar.add(Calendar.DATE, 1);
		}
		
		
		// dayOfWeek holds the last rendered day, so blanks fill the rest of that row, e.g. ending
		// on Thursday (5) adds two cells for Friday and Saturday.
		for(int dow = dayOfWeek; dow < 7; dow++){
			builder.append("\n\t\t\t\t\t\t\t<td id=\"date"+ dayNumber++ +"\">&nbsp;</td>");
		}	
		
		builder.append("\n\t\t\t\t\t\t</tr>");
		
	}
	
	private  String createViewControl(){
		FastDateFormat dateFormat = null;
		StringBuilder builder = new StringBuilder();
		builder.append("\n\t<tr>");
		builder.append("\n\t\t<td valign=\"top\">");	
		builder.append("\n\t\t\t<div id=\"navControlDiv\">");
	
		Calendar dateSelected = this.getDateSelected(); 
		
		Calendar today = new GregorianCalendar();
		// The today button uses the current date but keeps the year range and mode.
		String urlToday = this.getUrlCalendar(today.get(Calendar.YEAR), firstYear, lastYear, today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), mode);
		builder.append("\n\t\t\t\t<input id=\"todayButton\" value=\"Hoje\" type=\"button\" onClick=\""+ urlToday +"\">&nbsp;");
		
		if(mode.equals(CalendarTag.MODE_MONTH)){
			// Calendar.add changes dateSelected in place, so it is refetched after the
			// previous-period URL is built; add clamps the day, so day 31 minus one month becomes
			// the last day of a 30-day month.
			dateSelected.add(Calendar.MONTH, -1);//volta um mes
		}else{
			dateSelected.add(Calendar.DAY_OF_MONTH, -7);//volta uma semana
		}

		String urlPrevMonth = this.getUrlCalendar(dateSelected.get(Calendar.YEAR), firstYear, lastYear, dateSelected.get(Calendar.MONTH) + 1, dateSelected.get(Calendar.DAY_OF_MONTH), mode);
		builder.append("\n\t\t\t\t<input id=\"prevMonth\" value=\"&lt;&lt;\" type=\"button\" onClick=\""+ urlPrevMonth +"\">&nbsp;");
		dateSelected = this.getDateSelected();
		
		if(mode.equals(CalendarTag.MODE_MONTH)){
			dateFormat = FastDateFormat.getInstance(("MMMM"), LOCALE_PT_BR);

			//combo para selecionar os anos
			builder.append("\n\t\t\t\t<span style=\"display: inline;\" id=\"yearHolder\">");
			builder.append("\n\t\t\t\t<select id=\"yearChooser\">");
			String urlChangeOption = "";
			// Each option reloads the same month and day in year y.
			for(int y = firstYear; y <= lastYear.intValue(); y ++){
				urlChangeOption = this.getUrlCalendar(y, firstYear, lastYear, dateSelected.get(Calendar.MONTH) + 1, dateSelected.get(Calendar.DAY_OF_MONTH), mode);
				
				// yearSelected and the selected date's year agree whenever yearSelected is
				// positive, so normally one option is marked.
				if((this.yearSelected != null && y == this.yearSelected) || y == dateSelected.get(Calendar.YEAR)){ 
					builder.append("\n\t\t\t\t\t<option selected=\"yes\" value=\""+y+"\" onClick=\""+ urlChangeOption +"\">"+ y +"</option>");
				}else{
					builder.append("\n\t\t\t\t\t<option value=\""+y+"\" onClick=\""+ urlChangeOption +"\">"+ y +"</option>");
				}
			}
			
			builder.append("\n\t\t\t\t</select>");
			builder.append("\n\t\t\t\t</span>&nbsp;");
			builder.append("\n\t\t\t\t<span style=\"display: inline;\" id=\"monthHolder\">"+ dateFormat.format(dateSelected) +"</span>&nbsp;");
		}else if(mode.equals(CalendarTag.MODE_WEEK)){
			builder.append("<span style=\"display: inline;\" id=\"weekDuration\">");

			Date choosedDate = dateSelected.getTime();//pega a data selecionada
			
			// The label spans Sunday to Saturday of the selected week, e.g. a Thursday (5)
			// selection goes back four days and forward two.
			dateSelected.add(Calendar.DAY_OF_MONTH, 1 - dateSelected.get(Calendar.DAY_OF_WEEK));
			Date firstDayWeek = dateSelected.getTime();//primeiro dia da semana
			
			dateSelected.setTime(choosedDate);
			dateSelected.add(Calendar.DAY_OF_MONTH, 7 - dateSelected.get(Calendar.DAY_OF_WEEK));
			Date lastDayWeek = dateSelected.getTime();//ultimo dia da semana
			
			dateFormat = FastDateFormat.getInstance("dd MMM", LOCALE_PT_BR);	
			String formated = dateFormat.format(firstDayWeek);
			formated += " - ";
			formated += dateFormat.format(lastDayWeek);
			// The year printed is the Saturday's, since dateSelected still holds that day here.
			formated += " " + dateSelected.get(Calendar.YEAR);
			
			builder.append(formated);builder.append("</span>&nbsp;");
			
			// Restored so the next-period step starts from the selected date.
			dateSelected.setTime(choosedDate);//volta a data selecionada
		}
		
		if(mode.equals(CalendarTag.MODE_MONTH)){
			// The next period mirrors the previous one: one month forward in month mode, otherwise
			// seven days.
			dateSelected.add(Calendar.MONTH, 1);
		}else{			
			dateSelected.add(Calendar.DAY_OF_MONTH, 7);
		}
		
		String urlNextMonth = this.getUrlCalendar(dateSelected.get(Calendar.YEAR), firstYear, lastYear, dateSelected.get(Calendar.MONTH) + 1, dateSelected.get(Calendar.DAY_OF_MONTH), mode);
		builder.append("\n\t\t\t\t<input id=\"nextMonth\" value=\"&gt;&gt;\" type=\"button\" onClick=\""+ urlNextMonth +"\">");
		// Refetched because the add above moved it.
		dateSelected = this.getDateSelected();//volta a data selecionada
		builder.append("\n\t\t\t</div>");
		builder.append("\n\t\t</td>");
		builder.append("\n\t\t\t<td align=\"right\" valign=\"top\">");
		builder.append("\n\t\t\t<div id=\"viewControlDiv\">");
		
		//botão para a visualização por semana
		String urlWeek = this.getUrlCalendar(dateSelected.get(Calendar.YEAR), firstYear, lastYear, dateSelected.get(Calendar.MONTH) + 1, dateSelected.get(Calendar.DAY_OF_MONTH), CalendarTag.MODE_WEEK);
		builder.append("\n\t\t\t\t<input id=\"weekViewButton\" value=\"Semana\" type=\"button\"onClick=\""+ urlWeek +"\">&nbsp;");
		
		//botão para a visualização por mês
		String urlMonth = this.getUrlCalendar(dateSelected.get(Calendar.YEAR), firstYear, lastYear, dateSelected.get(Calendar.MONTH) + 1, dateSelected.get(Calendar.DAY_OF_MONTH), CalendarTag.MODE_MONTH);		
		builder.append("\n\t\t\t\t<input id=\"monthViewButton\" value=\"M\u00eas\" type=\"button\"onClick=\""+ urlMonth +"\">");
		
		builder.append("\n\t\t\t</div>");
		builder.append("\n\t\t</td>");
		builder.append("\n\t</tr>");
		
		return builder.toString();
	}
	
	/**
	 * Builds the JavaScript call JHeat.GetBody(div, url) that reloads the calendar with the given
	 * state. An empty divName request attribute falls back to the tag name. parametersForCalendar
	 * is appended as is after the other query pairs, so it must begin with &. A null Integer is
	 * written as the text null.
	 */
	private String getUrlCalendar(Integer yearSelected, Integer firstYear, Integer lastYear, 
			                      Integer monthSelected, Integer daySelected, String mode){
		String parametersForCalendar = (String)super.getRequest().getAttribute("parametersForCalendar");
		if (StringUtils.isEmpty(parametersForCalendar)) {
		    parametersForCalendar = "";
		}
		String divName = (String)super.getRequest().getAttribute("divName");
        if (StringUtils.isEmpty(divName)) {
            divName = this.getName();
        }
        return new StringBuilder("JHeat.GetBody('").append(divName).append("','").append("/JHeatCalendarAction.do").
                append("?action=calendar")
                .append("&yearSelected=").append(yearSelected)
                .append("&firstYear=").append(firstYear)
                .append("&lastYear=").append(lastYear)
                .append("&daySelected=").append(daySelected)
                .append("&monthSelected=").append(monthSelected)
                .append("&mode=").append(mode)
                .append("&nameCalendar=").append(this.getName())
                .append("&divName=").append(divName).append(parametersForCalendar).append("');")
                .toString();

	}
	
	/**
	 * group must match a key that getContent looks up; a second call with the same group replaces
	 * the earlier content.
	 */
	public void addBodyContent(String group, String content){
		this.bodiesContent.put(group, content);
	}
	
	/**
	 * The most specific content wins: the exact date as ddMMyyyy, then the pt-BR weekday
	 * abbreviation in upper case, then the month abbreviation, then KEY_GENERAL, else empty. An
	 * empty string counts as absent and falls through to the next key.
	 */
	private String getContent(Date date){
		FastDateFormat dateFormat = FastDateFormat.getInstance("ddMMyyyy", LOCALE_PT_BR);
		String content = bodiesContent.get(dateFormat.format(date).toUpperCase());
		
		//encontrou um conteudo
		if(!StringUtils.isEmpty(content)) return content;
	
		dateFormat = FastDateFormat.getInstance("EEE", LOCALE_PT_BR);		
		content = bodiesContent.get(dateFormat.format(date).toUpperCase());
		
		//encontrou um conteudo
		if(!StringUtils.isEmpty(content)) return content;
		
		dateFormat = FastDateFormat.getInstance("MMM", LOCALE_PT_BR);		
		content = bodiesContent.get(dateFormat.format(date).toUpperCase());
		
		//encontrou um conteudo
		if(!StringUtils.isEmpty(content)) return content;
		
		content = bodiesContent.get(KEY_GENERAL);
		
		//encontrou um conteudo
		if(!StringUtils.isEmpty(content)) return content;
		// continua vazio
		return "";
	}
	
	private void updateDateSelect() throws ParseException {
	    // Runs only when the day, month or year is missing or 0, and then replaces all three,
	    // discarding any partial selection.
	    if (this.monthSelected == null || this.monthSelected == 0 || this.yearSelected == null || 
	        this.yearSelected == 0  || this.daySelected == null  || this.daySelected == 0) { 
	        
	        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");    
	        DateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy");
	        // lowerDate starts at minDate, or at maxDate when that is given, and stays the result
	        // if no content date lies strictly between the bounds.
	        Date maxDate = null,minDate= null,lowerDate = null;
	        
	        if (!StringUtils.isEmpty( getMinDate() ) ) {
                minDate = dateFormat2.parse( getMinDate());
                lowerDate = minDate;
            }
	        if (!StringUtils.isEmpty( getMaxDate() ) ) {
                maxDate = dateFormat2.parse( getMaxDate());
                lowerDate = maxDate;
            }
	        
	        // Keys that fail to parse as ddMMyyyy, such as KEY_GENERAL, are skipped.
	        for (String date : bodiesContent.keySet()) {
	            //testar a partir do lowerDate
	            Date dateS;
	            try {
	                dateS = dateFormat.parse(date);
	            } catch (ParseException e) {
	                continue;
	            }
	            // Only dates strictly between minDate and maxDate count.
	            if (minDate != null && dateS.compareTo(minDate) <= 0) continue;
	            if (maxDate != null && dateS.compareTo(maxDate) >= 0) continue;
	            // The first key in range replaces a start value that is null or maxDate; after
	            // that only later dates replace it, so the result is the latest content date in
	            // range, e.g. keys A < B both after minDate give B.
	            if (lowerDate == null || lowerDate == maxDate) {lowerDate = dateS;continue;}
	            if (dateS.compareTo(lowerDate) <= 0) continue;
	            lowerDate = dateS;
            }	        
	        Calendar calendar = new GregorianCalendar();
	        // With no bounds and no content dates the calendar keeps the current date.
	        if (lowerDate != null) calendar.setTime(lowerDate);
	        // Calendar months are 0-based, so 1 is added to store the 1-based value.
	        this.monthSelected =  calendar.get(Calendar.MONTH) + 1;
	        this.yearSelected =  calendar.get(Calendar.YEAR);
	        this.daySelected =  calendar.get(Calendar.DAY_OF_MONTH);
	    }
	}
        
    /**
     * Resets the rendering attributes and the content map when the container releases the tag.
     */
    public void release(){
		bodiesContent.clear();
		bodiesContent = null;
	
		yearSelected = null;
		firstYear = null;
		lastYear = null;
		monthSelected = null;
		daySelected = null;
		mode = null;
		name = null;
	}

}
