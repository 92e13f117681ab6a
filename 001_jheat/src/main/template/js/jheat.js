/*
 * Functions called by the pages that jHeat generates. They run on Prototype ($, Element, Ajax) and on
 * DWR's AjaxLoader (/dwr/interface/AjaxLoader.js), whose methods forward to a context-relative "/X.do?..."
 * URL on the server and return [id, html].
 */
var lastFocusedAutocompleteField = null;
var lastKeyPressedWasEnter = false;

var JHeat = {

	// Puts the html that AjaxLoader returned ([id, html]) into the element of that id; its scripts run.
	fill: function(result) {
		var element = $(result[0]);
		if (element) element.update(result[1]);
	},

	load: function(id, url) {
		AjaxLoader.getBody(id, url, JHeat.fill);
	},

	// "&name=value" for each element id given; checked boxes and selected options only.
	params: function(ids) {
		var query = '';
		for (var i = 0; i < ids.length; i++) {
			var element = $(ids[i]);
			if (!element) continue;
			query += JHeat.fieldParams(element.name || element.id, document.getElementsByName(element.name).length > 0 ? document.getElementsByName(element.name) : [element]);
		}
		return query;
	},

	// The same for the fields of these names.
	paramsByName: function(names) {
		var query = '';
		for (var i = 0; i < names.length; i++)
			query += JHeat.fieldParams(names[i], document.getElementsByName(names[i]));
		return query;
	},

	fieldParams: function(name, fields) {
		var query = '';
		for (var i = 0; i < fields.length; i++) {
			var field = fields[i];
			if ((field.type == 'checkbox' || field.type == 'radio') && !field.checked) continue;
			if (field.type == 'select-multiple') {
				for (var j = 0; j < field.options.length; j++)
					if (field.options[j].selected) query += '&' + name + '=' + encodeURIComponent(field.options[j].value);
			} else if (field.value != null) {
				query += '&' + name + '=' + encodeURIComponent(field.value);
			}
		}
		return query;
	},

	// Shows or hides the detail row "<key>table" with its div "view<key>", loading the div when shown.
	ajaxReadPlus: function(key, url) {
		var row = $(key + 'table');
		var div = $('view' + key);
		if (row && row.visible()) {
			row.hide();
			if (div) div.hide();
			return;
		}
		if (row) row.show();
		if (div) div.show();
		JHeat.load('view' + key, url);
	},

	ajaxReadDetails: function(simpleName, id, url) {
		JHeat.ajaxReadPlus(simpleName + id, url);
	},

	ajaxRead: function(key, url) {
		JHeat.ajaxReadPlus(key, url);
	},

	ajaxList: function(key, url) {
		AjaxLoader.loadList('view' + key, url, JHeat.fill);
	},

	GetBody: function(key, url) {
		JHeat.load('view' + key, url);
	},

	addObject: function(ids, collection, url) {
		JHeat.load('view' + collection, url + JHeat.params(ids));
	},

	deleteObject: function(collection, params, url) {
		JHeat.load('view' + collection, url + (params || ''));
	},

	refreshObjects: function(collection, params, url) {
		JHeat.load('view' + collection, url + (params || ''));
	},

	clearFields: function(fields, booleans, combos, collections, manyToManies) {
		var i, element;
		for (i = 0; i < fields.length; i++) if ((element = $(fields[i]))) element.value = '';
		for (i = 0; i < booleans.length; i++) if ((element = $(booleans[i]))) element.checked = false;
		for (i = 0; i < combos.length; i++) if ((element = $(combos[i]))) element.selectedIndex = 0;
		for (i = 0; i < collections.length; i++) if ((element = $('view' + collections[i]))) element.update('');
		for (i = 0; i < manyToManies.length; i++) if ((element = $(manyToManies[i] + 'collection'))) element.update('');
	},

	// ids: the fields whose values go with the url; the last one names the "<id>collection" div of the items.
	addAjaxItem: function(ids, url) {
		JHeat.load(ids[ids.length - 1] + 'collection', url + JHeat.params(ids));
	},

	removeAjaxItem: function(name, url) {
		JHeat.load(name + 'collection', url);
	},

	// Tells the server of a selection; nothing is shown.
	selectObject: function(url) {
		AjaxLoader.getBody('', url, function() {});
	},

	sendFormTo: function(names, url, returnName) {
		JHeat.load('view' + returnName, url + JHeat.paramsByName(names));
	},

	// Runs the property's validate method on the server when the value changed; marks the label on error.
	validateProperty: function(oldId, id, url) {
		var field = $(id);
		var old = $(oldId);
		if (!field || (old && old.value == field.value)) return;
		AjaxLoader.invokeValidateProperty(url + '&' + field.name + '=' + encodeURIComponent(field.value), function(message) {
			var label = $(id + '_label');
			if (message) {
				if (label) label.addClassName('invalid');
				alert(message);
			} else if (label) {
				label.removeClassName('invalid');
			}
		});
	},

	stayAliveServer: function() {
		AjaxLoader.stayAliveServer(function() {});
	}
};

// Marks the labels ("<id>_label") of the fields the server refused.
function setInvalidFields(ids) {
	for (var i = 0; i < ids.length; i++) {
		var label = $(ids[i] + '_label');
		if (label) label.addClassName('invalid');
	}
}

// Opens the page at url in the modal element 'janelaAJAX'; urlClose is requested when it closes.
function popupModal(url, title, width, height, urlClose) {
	var dialog = $('janelaAJAX');
	if (dialog) dialog.remove();
	dialog = new Element('dialog', { id: 'janelaAJAX' });
	dialog.setStyle({ width: width + 'px', height: height + 'px' });
	dialog.insert(new Element('div', { 'class': 'title' }).update(title));
	var body = new Element('div', { 'class': 'body' });
	dialog.insert(body);
	document.body.appendChild(dialog);
	dialog.addEventListener('close', function() {
		if (urlClose) new Ajax.Request(urlClose);
		dialog.remove();
	});
	new Ajax.Updater(body, url, { evalScripts: true });
	dialog.showModal();
}

// Copies what the applet named 'biometric'+field read into the hidden fields of the form before it is sent.
function authentic(form, prefix, fields, qualities, hardwareKeys, productKeys) {
	for (var i = 0; i < fields.length; i++) {
		var applet = document[prefix + fields[i]] || $(prefix + fields[i]);
		if (!applet || !applet.getTemplate) continue;
		form.elements[fields[i]].value = applet.getTemplate();
		form.elements[qualities[i]].value = applet.getQualityExtraction();
		form.elements[hardwareKeys[i]].value = applet.getHardwareKey();
		form.elements[productKeys[i]].value = applet.getProductKey();
	}
	return true;
}

// Lets only the digits the mask asks for ('9') and writes its other characters as the user types.
function txtBoxFormat(field, mask, event) {
	var key = (event.which == null) ? event.keyCode : event.which;
	if (!key || key < 32 || event.ctrlKey || event.metaKey) return true;
	var value = field.value;
	if (value.length >= mask.length || !/[0-9]/.test(String.fromCharCode(key))) return false;
	while (value.length < mask.length && mask.charAt(value.length) != '9')
		value += mask.charAt(value.length);
	field.value = value;
	return true;
}

var Format = {
	// Keeps the typed digits as an amount with two decimals: 1.234,56.
	money: function(field, event) {
		var key = (event.which == null) ? event.keyCode : event.which;
		if (!key || key < 32 || event.ctrlKey || event.metaKey) return true;
		var ch = String.fromCharCode(key);
		if (ch == '-' && field.value.indexOf('-') < 0) {
			field.value = '-' + field.value;
			return false;
		}
		if (!/[0-9]/.test(ch)) return false;
		var negative = field.value.indexOf('-') == 0;
		var digits = (field.value + ch).replace(/[^0-9]/g, '').replace(/^0+/, '');
		while (digits.length < 3) digits = '0' + digits;
		var integer = digits.substring(0, digits.length - 2);
		var grouped = '';
		while (integer.length > 3) {
			grouped = '.' + integer.substring(integer.length - 3) + grouped;
			integer = integer.substring(0, integer.length - 3);
		}
		field.value = (negative ? '-' : '') + integer + grouped + ',' + digits.substring(digits.length - 2);
		return false;
	}
};

function highlightField(field) {
	Element.addClassName(field, 'highlight');
	if (field.className.indexOf('autocomplete') >= 0) lastFocusedAutocompleteField = field;
}

function unhighlightField(field) {
	Element.removeClassName(field, 'highlight');
}

// A checkbox sends "true" or "false" as its value.
function onChange(field) {
	field.value = field.checked ? 'true' : 'false';
}

// Editing an autocomplete's text clears the id it had chosen (the hidden field named target).
function onClear(field, target) {
	var hidden = $(target);
	if (hidden && field.value == '') hidden.value = '';
}

function switchDiv(id) {
	Element.toggle(id);
}

// A double click unchecks a radio button.
function desmarcarRadio(radio) {
	radio.checked = false;
}

// The check-all box of a column sets every box whose name starts with name.
function updateSelectAllCheck(master, name, size) {
	var inputs = document.getElementsByTagName('input');
	for (var i = 0; i < inputs.length; i++)
		if (inputs[i] != master && inputs[i].type == 'checkbox' && inputs[i].name.indexOf(name) == 0) {
			inputs[i].checked = master.checked;
			onChange(inputs[i]);
		}
}

// The check-all radio pair of a column sets the radio of the same value in every row.
function updateSelectAllRadio(master, name, size) {
	var inputs = document.getElementsByTagName('input');
	for (var i = 0; i < inputs.length; i++)
		if (inputs[i].type == 'radio' && inputs[i].name.indexOf(name) == 0 && inputs[i].name != master.name)
			inputs[i].checked = master.checked && inputs[i].value == master.value;
}

function registerEvent(id, eventName, handler) {
	var element = $(id);
	if (element) Event.observe(element, eventName, handler);
}

// Remembers whether Enter was the last key pressed in an autocomplete field, and keeps it from submitting the form.
function handleEnter(event) {
	var key = event.which || event.keyCode;
	lastFocusedAutocompleteField = Event.element(event);
	lastKeyPressedWasEnter = (key == 13);
	if (lastKeyPressedWasEnter) Event.stop(event);
}

// True when an ajax add button follows the field in its fieldset.
function isThereASubsequentAJAXButton(field) {
	if (!field) return false;
	var next = $(field).next('button.ajax-button');
	return next != null;
}
