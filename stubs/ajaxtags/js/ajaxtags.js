// Stand-in for AjaxTags 1.1.5's ajaxtags.js (no package serves it): the two classes the ajax:autocomplete and ajax:select tags
// of org.ajaxtags 1.1.5 write, new AjaxJspTag.Autocomplete(baseUrl, options) and new AjaxJspTag.Select(baseUrl, options), on Prototype.
// The servlets answer with AjaxXmlBuilder's <ajax-response><response><item><name/><value/></item>...</response></ajax-response>;
// the dropdown's answer ends with <currentValue/>, the item to select. The pages call the source's onchange() to fill it at load.
var AjaxJspTag = {

	// "a={field},b=c" -> "a=<value of field>&b=c"
	query: function(parameters) {
		if (!parameters) return '';
		return parameters.split(',').collect(function(pair) {
			var i = pair.indexOf('=');
			var value = pair.substring(i + 1).replace(/\{([^}]*)\}/g, function(m, id) {
				var field = $(id) || document.getElementsByName(id)[0];
				return field ? $F(field) || '' : '';
			});
			return encodeURIComponent(pair.substring(0, i)) + '=' + encodeURIComponent(value);
		}).join('&');
	},

	items: function(transport) {
		var xml = transport.responseXML;
		if (!xml) return [];
		return $A(xml.getElementsByTagName('item')).collect(function(item) {
			var text = function(tag) {
				var node = item.getElementsByTagName(tag)[0];
				return node && node.firstChild ? node.firstChild.nodeValue : '';
			};
			return { name: text('name'), value: text('value') };
		});
	},

	call: function(fn) {
		if (typeof fn == 'string') fn = window[fn];
		if (typeof fn == 'function') fn();
	}
};

AjaxJspTag.Autocomplete = Class.create({
	initialize: function(baseUrl, options) {
		this.baseUrl = baseUrl;
		this.options = options;
		this.field = $(options.source);
		this.list = new Element('div', { 'class': options.className || 'autocomplete' }).hide();
		this.field.insert({ after: this.list });
		this.field.observe('keyup', this.search.bind(this));
	},

	search: function(event) {
		if (event.keyCode == 13 || this.field.value.length < (parseInt(this.options.minimumCharacters) || 1)) return;
		new Ajax.Request(this.baseUrl, { method: 'get', parameters: AjaxJspTag.query(this.options.parameters),
			onSuccess: this.show.bind(this) });
	},

	show: function(transport) {
		var ul = new Element('ul');
		AjaxJspTag.items(transport).each(function(item) {
			var li = new Element('li').update(item.name.escapeHTML());
			li.observe('click', this.choose.bind(this, item));
			ul.insert(li);
		}, this);
		this.list.update(ul).show();
	},

	choose: function(item) {
		this.field.value = item.name;
		if ($(this.options.target)) $(this.options.target).value = item.value;
		this.list.hide();
		AjaxJspTag.call(this.options.postFunction);
	}
});

AjaxJspTag.Select = Class.create({
	initialize: function(baseUrl, options) {
		this.baseUrl = baseUrl;
		this.options = options;
		$(options.source).onchange = this.load.bind(this);
	},

	load: function() {
		new Ajax.Request(this.baseUrl, { method: 'get', parameters: AjaxJspTag.query(this.options.parameters),
			onSuccess: this.fill.bind(this) });
	},

	fill: function(transport) {
		var target = $(this.options.target);
		var items = AjaxJspTag.items(transport);
		var current = transport.responseXML ? transport.responseXML.getElementsByTagName('currentValue')[0] : null;
		current = current && current.firstChild ? current.firstChild.nodeValue : null;
		target.options.length = 0;
		items.each(function(item) { target.options[target.options.length] = new Option(item.name, item.value, false, item.value == current); });
		if (items.length == 0) AjaxJspTag.call(this.options.emptyFunction);
	}
});
