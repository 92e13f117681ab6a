<%@ include file="/view/jsp/includes/TagLibs.jsp" %>
<jheat:calendar name="${nameCalendar}" yearSelected="${yearSelected}" monthSelected="${monthSelected}" daySelected="${daySelected}"
	firstYear="${firstYear}" lastYear="${lastYear}" mode="${mode}" minDate="${minDate}" maxDate="${maxDate}">
	<jheat:weekDay name="${nameWeek}" value="${value}" items="${items}" limit="${limit}" groupValue="${groupValue}"
		elementType="${elementType}" display="${display}"/>
</jheat:calendar>
