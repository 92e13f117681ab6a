/*
 * Maps file extensions to MIME type strings. Each constant overrides the abstract getMimeType with
 * a fixed literal. getExtension derives the extension text from the constant's name, and
 * getFileType turns extension text back into a constant. The two conversions swap underscores and
 * dots and change case in opposite directions, and no constant name contains a dot, so
 * getFileType(t.getExtension()) returns t for every constant t. The mapping only runs from
 * extension to type: many constants share one MIME string, so a type cannot be turned back into a
 * single extension.
 */
package br.com.lantatra.jheat.xml.enums;

import java.util.Locale;

/**
 * Lookup goes through valueOf, so each constant's identifier is also the extension it answers to,
 * and renaming a constant changes which extension resolves. Declaration order fixes ordinal() and
 * the order of values(), so inserting a constant shifts the ordinals of every later one.
 */
public enum FileTypeEnum {
	
	/**
	 * RE and SIB come before the alphabetical run that starts at AI and ends at ZIP. Both give
	 * text/plain, like ASC, TXT and the other plain-text constants, so their position affects only
	 * ordinals and the order of values().
	 */
	RE {
		public String getMimeType() { return "text/plain"; }
	},
	SIB {
		public String getMimeType() { return "text/plain"; }
	},
	/**
	 * AI, EPS and PS all return application/postscript, so any of these extensions resolves to the
	 * same type.
	 */
	AI {
		public String getMimeType() { return "application/postscript"; }
	},
	/**
	 * AIF, AIFC and AIFF are separate constants with the same MIME string, because getFileType can
	 * only find an extension that has its own constant name.
	 */
	AIF {
		public String getMimeType() { return "audio/x-aiff"; }
	},
	AIFC {
		public String getMimeType() { return "audio/x-aiff"; }
	},
	AIFF {
		public String getMimeType() { return "audio/x-aiff"; }
	},
	ARJ {
		public String getMimeType() { return "application/x-arj-compressed"; }
	},
	ASC {
		public String getMimeType() { return "text/plain"; }
	},
	ASF {
		public String getMimeType() { return "video/x-ms-asf"; }
	},
	ASX {
		public String getMimeType() { return "video/x-ms-asx"; }
	},
	AU {
		public String getMimeType() { return "audio/ulaw"; }
	},
	AVI {
		public String getMimeType() { return "video/x-msvideo"; }
	},
	/**
	 * BAT, COM and EXE share application/x-msdos-program.
	 */
	BAT {
		public String getMimeType() { return "application/x-msdos-program"; }
	},
	BCPIO {
		public String getMimeType() { return "application/x-bcpio"; }
	},
	/**
	 * BIN, CLASS, DMS, LHA and LZH all return the generic application/octet-stream rather than a
	 * specific type.
	 */
	BIN {
		public String getMimeType() { return "application/octet-stream"; }
	},
	C {
		public String getMimeType() { return "text/plain"; }
	},
	CC {
		public String getMimeType() { return "text/plain"; }
	},
	CCAD {
		public String getMimeType() { return "application/clariscad"; }
	},
	CDF {
		public String getMimeType() { return "application/x-netcdf"; }
	},
	CLASS {
		public String getMimeType() { return "application/octet-stream"; }
	},
	COD {
		public String getMimeType() { return "application/vnd.rim.cod"; }
	},
	COM {
		public String getMimeType() { return "application/x-msdos-program"; }
	},
	CPIO {
		public String getMimeType() { return "application/x-cpio"; }
	},
	CPT {
		public String getMimeType() { return "application/mac-compactpro"; }
	},
	CSH {
		public String getMimeType() { return "application/x-csh"; }
	},
	CSS {
		public String getMimeType() { return "text/css"; }
	},
	/**
	 * CSV shares application/vnd.ms-excel with XLC, XLL, XLM, XLS and XLW, so the MIME string
	 * alone cannot tell these extensions apart.
	 */
	CSV {
		public String getMimeType() { return "application/vnd.ms-excel"; }
	},
	/**
	 * DCR, DIR and DXR return the same application/x-director string.
	 */
	DCR {
		public String getMimeType() { return "application/x-director"; }
	},
	DEB {
		public String getMimeType() { return "application/x-debian-package"; }
	},
	DIR {
		public String getMimeType() { return "application/x-director"; }
	},
	DL {
		public String getMimeType() { return "video/dl"; }
	},
	DMS {
		public String getMimeType() { return "application/octet-stream"; }
	},
	DOC {
		public String getMimeType() { return "application/msword"; }
	},
	DRW {
		public String getMimeType() { return "application/drafting"; }
	},
	DVI {
		public String getMimeType() { return "application/x-dvi"; }
	},
	DWG {
		public String getMimeType() { return "application/acad"; }
	},
	DXF {
		public String getMimeType() { return "application/dxf"; }
	},
	DXR {
		public String getMimeType() { return "application/x-director"; }
	},
	EPS {
		public String getMimeType() { return "application/postscript"; }
	},
	ETX {
		public String getMimeType() { return "text/x-setext"; }
	},
	EXE {
		public String getMimeType() { return "application/x-msdos-program"; }
	},
	EZ {
		public String getMimeType() { return "application/andrew-inset"; }
	},
	F {
		public String getMimeType() { return "text/plain"; }
	},
	F90 {
		public String getMimeType() { return "text/plain"; }
	},
	FLI {
		public String getMimeType() { return "video/x-fli"; }
	},
	FLV {
		public String getMimeType() { return "video/flv"; }
	},
	GIF {
		public String getMimeType() { return "image/gif"; }
	},
	GL {
		public String getMimeType() { return "video/gl"; }
	},
	GTAR {
		public String getMimeType() { return "application/x-gtar"; }
	},
	GZ {
		// GZ gives application/x-gzip, a different string from the application/x-tar-gz of TAR_GZ
		// and TGZ, so looking up "gz" and "tar.gz" yields different types.
		public String getMimeType() { return "application/x-gzip"; }
	},
	H {
		public String getMimeType() { return "text/plain"; }
	},
	HDF {
		public String getMimeType() { return "application/x-hdf"; }
	},
	HH {
		public String getMimeType() { return "text/plain"; }
	},
	HQX {
		public String getMimeType() { return "application/mac-binhex40"; }
	},
	/**
	 * HTM and HTML both map to text/html, while getExtension keeps them distinct as "htm" and
	 * "html".
	 */
	HTM {
		public String getMimeType() { return "text/html"; }
	},
	HTML {
		public String getMimeType() { return "text/html"; }
	},
	ICE {
		public String getMimeType() { return "x-conference/x-cooltalk"; }
	},
	IEF {
		public String getMimeType() { return "image/ief"; }
	},
	IGES {
		public String getMimeType() { return "model/iges"; }
	},
	IGS {
		public String getMimeType() { return "model/iges"; }
	},
	IPS {
		public String getMimeType() { return "application/x-ipscript"; }
	},
	IPX {
		public String getMimeType() { return "application/x-ipix"; }
	},
	JAD {
		public String getMimeType() { return "text/vnd.sun.j2me.app-descriptor"; }
	},
	JAR {
		public String getMimeType() { return "application/java-archive"; }
	},
	/**
	 * JPE, JPEG and JPG are three spellings that all give image/jpeg.
	 */
	JPE {
		public String getMimeType() { return "image/jpeg"; }
	},
	JPEG {
		public String getMimeType() { return "image/jpeg"; }
	},
	JPG {
		public String getMimeType() { return "image/jpeg"; }
	},
	JS {
		public String getMimeType() { return "application/x-javascript"; }
	},
	KAR {
		public String getMimeType() { return "audio/midi"; }
	},
	LATEX {
		public String getMimeType() { return "application/x-latex"; }
	},
	LHA {
		public String getMimeType() { return "application/octet-stream"; }
	},
	LSP {
		public String getMimeType() { return "application/x-lisp"; }
	},
	LZH {
		public String getMimeType() { return "application/octet-stream"; }
	},
	M {
		public String getMimeType() { return "text/plain"; }
	},
	M3U {
		public String getMimeType() { return "audio/x-mpegurl"; }
	},
	MAN {
		public String getMimeType() { return "application/x-troff-man"; }
	},
	ME {
		public String getMimeType() { return "application/x-troff-me"; }
	},
	MESH {
		public String getMimeType() { return "model/mesh"; }
	},
	/**
	 * KAR, MID and MIDI all return audio/midi.
	 */
	MID {
		public String getMimeType() { return "audio/midi"; }
	},
	MIDI {
		public String getMimeType() { return "audio/midi"; }
	},
	MIF {
		public String getMimeType() { return "application/x-mif"; }
	},
	MIME {
		public String getMimeType() { return "www/mime"; }
	},
	MOV {
		public String getMimeType() { return "video/quicktime"; }
	},
	MOVIE {
		public String getMimeType() { return "video/x-sgi-movie"; }
	},
	/**
	 * MP2 gives video/mpeg, the same string as MPE, MPEG and MPG, while MP3 and MPGA give
	 * audio/mpeg.
	 */
	MP2 {
		public String getMimeType() { return "video/mpeg"; }
	},
	MP3 {
		public String getMimeType() { return "audio/mpeg"; }
	},
	MPE {
		public String getMimeType() { return "video/mpeg"; }
	},
	MPEG {
		public String getMimeType() { return "video/mpeg"; }
	},
	MPG {
		public String getMimeType() { return "video/mpeg"; }
	},
	MPGA {
		public String getMimeType() { return "audio/mpeg"; }
	},
	MS {
		public String getMimeType() { return "application/x-troff-ms"; }
	},
	MSH {
		public String getMimeType() { return "model/mesh"; }
	},
	NC {
		public String getMimeType() { return "application/x-netcdf"; }
	},
	ODA {
		public String getMimeType() { return "application/oda"; }
	},
	OGG {
		public String getMimeType() { return "application/ogg"; }
	},
	OGM {
		public String getMimeType() { return "application/ogg"; }
	},
	PBM {
		public String getMimeType() { return "image/x-portable-bitmap"; }
	},
	PDB {
		public String getMimeType() { return "chemical/x-pdb"; }
	},
	PDF {
		public String getMimeType() { return "application/pdf"; }
	},
	PGM {
		public String getMimeType() { return "image/x-portable-graymap"; }
	},
	PGN {
		public String getMimeType() { return "application/x-chess-pgn"; }
	},
	PGP {
		public String getMimeType() { return "application/pgp"; }
	},
	PL {
		public String getMimeType() { return "application/x-perl"; }
	},
	PM {
		public String getMimeType() { return "application/x-perl"; }
	},
	PNG {
		public String getMimeType() { return "image/png"; }
	},
	PNM {
		public String getMimeType() { return "image/x-portable-anymap"; }
	},
	POT {
		public String getMimeType() { return "application/vnd.ms-powerpoint"; }
	},
	PPM {
		public String getMimeType() { return "image/x-portable-pixmap"; }
	},
	PPS {
		public String getMimeType() { return "application/vnd.ms-powerpoint"; }
	},
	PPT {
		public String getMimeType() { return "application/vnd.ms-powerpoint"; }
	},
	PPZ {
		public String getMimeType() { return "application/vnd.ms-powerpoint"; }
	},
	PRE {
		public String getMimeType() { return "application/x-freelance"; }
	},
	PRT {
		public String getMimeType() { return "application/pro_eng"; }
	},
	PS {
		public String getMimeType() { return "application/postscript"; }
	},
	QT {
		public String getMimeType() { return "video/quicktime"; }
	},
	RA {
		public String getMimeType() { return "audio/x-realaudio"; }
	},
	RAM {
		public String getMimeType() { return "audio/x-pn-realaudio"; }
	},
	RAR {
		public String getMimeType() { return "application/x-rar-compressed"; }
	},
	RAS {
		public String getMimeType() { return "image/x-cmu-raster"; }
	},
	RGB {
		public String getMimeType() { return "image/x-rgb"; }
	},
	RM {
		public String getMimeType() { return "audio/x-pn-realaudio"; }
	},
	ROFF {
		public String getMimeType() { return "application/x-troff"; }
	},
	RPM {
		public String getMimeType() { return "audio/x-pn-realaudio-plugin"; }
	},
	RTF {
		public String getMimeType() { return "text/rtf"; }
	},
	RTX {
		public String getMimeType() { return "text/richtext"; }
	},
	SCM {
		public String getMimeType() { return "application/x-lotusscreencam"; }
	},
	SET {
		public String getMimeType() { return "application/set"; }
	},
	SGM {
		public String getMimeType() { return "text/sgml"; }
	},
	SGML {
		public String getMimeType() { return "text/sgml"; }
	},
	SH {
		public String getMimeType() { return "application/x-sh"; }
	},
	SHAR {
		public String getMimeType() { return "application/x-shar"; }
	},
	/**
	 * MESH, MSH and SILO share model/mesh.
	 */
	SILO {
		public String getMimeType() { return "model/mesh"; }
	},
	SIT {
		public String getMimeType() { return "application/x-stuffit"; }
	},
	SKD {
		public String getMimeType() { return "application/x-koan"; }
	},
	SKM {
		public String getMimeType() { return "application/x-koan"; }
	},
	SKP {
		public String getMimeType() { return "application/x-koan"; }
	},
	SKT {
		public String getMimeType() { return "application/x-koan"; }
	},
	SMI {
		public String getMimeType() { return "application/smil"; }
	},
	SMIL {
		public String getMimeType() { return "application/smil"; }
	},
	SND {
		public String getMimeType() { return "audio/basic"; }
	},
	SOL {
		public String getMimeType() { return "application/solids"; }
	},
	SPL {
		public String getMimeType() { return "application/x-futuresplash"; }
	},
	SRC {
		public String getMimeType() { return "application/x-wais-source"; }
	},
	/**
	 * STEP and STP return application/STEP with capitals, and STL and TSI also keep upper-case
	 * letters in their strings. Each literal is returned exactly as written, with no case change.
	 */
	STEP {
		public String getMimeType() { return "application/STEP"; }
	},
	STL {
		public String getMimeType() { return "application/SLA"; }
	},
	STP {
		public String getMimeType() { return "application/STEP"; }
	},
	SV4CPIO {
		public String getMimeType() { return "application/x-sv4cpio"; }
	},
	SV4CRC {
		public String getMimeType() { return "application/x-sv4crc"; }
	},
	SWF {
		public String getMimeType() { return "application/x-shockwave-flash"; }
	},
	T {
		public String getMimeType() { return "application/x-troff"; }
	},
	TAR {
		public String getMimeType() { return "application/x-tar"; }
	},
	/**
	 * TAR_GZ is the only constant with an underscore, so it is the only one whose extension has
	 * two parts. getExtension gives "tar.gz", and getFileType("tar.gz") returns TAR_GZ. TGZ gives
	 * the same MIME string under a one-part extension.
	 */
	TAR_GZ {
		public String getMimeType() { return "application/x-tar-gz"; }
	},
	TCL {
		public String getMimeType() { return "application/x-tcl"; }
	},
	TEX {
		public String getMimeType() { return "application/x-tex"; }
	},
	TEXI {
		public String getMimeType() { return "application/x-texinfo"; }
	},
	TEXINFO {
		public String getMimeType() { return "application/x-texinfo"; }
	},
	TGZ {
		public String getMimeType() { return "application/x-tar-gz"; }
	},
	/**
	 * TIF and TIFF both map to image/tiff.
	 */
	TIF {
		public String getMimeType() { return "image/tiff"; }
	},
	TIFF {
		public String getMimeType() { return "image/tiff"; }
	},
	TR {
		public String getMimeType() { return "application/x-troff"; }
	},
	TSI {
		public String getMimeType() { return "audio/TSP-audio"; }
	},
	TSP {
		public String getMimeType() { return "application/dsptype"; }
	},
	TSV {
		public String getMimeType() { return "text/tab-separated-values"; }
	},
	TXT {
		public String getMimeType() { return "text/plain"; }
	},
	UNV {
		public String getMimeType() { return "application/i-deas"; }
	},
	USTAR {
		public String getMimeType() { return "application/x-ustar"; }
	},
	VCD {
		public String getMimeType() { return "application/x-cdlink"; }
	},
	VDA {
		public String getMimeType() { return "application/vda"; }
	},
	VIV {
		public String getMimeType() { return "video/vnd.vivo"; }
	},
	VIVO {
		public String getMimeType() { return "video/vnd.vivo"; }
	},
	/**
	 * VRM and VRML give x-world/x-vrml, while WRL gives the different string model/vrml.
	 */
	VRM {
		public String getMimeType() { return "x-world/x-vrml"; }
	},
	VRML {
		public String getMimeType() { return "x-world/x-vrml"; }
	},
	WAV {
		public String getMimeType() { return "audio/x-wav"; }
	},
	WAX {
		public String getMimeType() { return "audio/x-ms-wax"; }
	},
	WMA {
		public String getMimeType() { return "audio/x-ms-wma"; }
	},
	WMV {
		public String getMimeType() { return "video/x-ms-wmv"; }
	},
	WMX {
		public String getMimeType() { return "video/x-ms-wmx"; }
	},
	WRL {
		public String getMimeType() { return "model/vrml"; }
	},
	WVX {
		public String getMimeType() { return "video/x-ms-wvx"; }
	},
	XBM {
		public String getMimeType() { return "image/x-xbitmap"; }
	},
	XLC {
		public String getMimeType() { return "application/vnd.ms-excel"; }
	},
	XLL {
		public String getMimeType() { return "application/vnd.ms-excel"; }
	},
	XLM {
		public String getMimeType() { return "application/vnd.ms-excel"; }
	},
	XLS {
		public String getMimeType() { return "application/vnd.ms-excel"; }
	},
	XLW {
		public String getMimeType() { return "application/vnd.ms-excel"; }
	},
	XML {
		public String getMimeType() { return "text/xml"; }
	},
	XPM {
		public String getMimeType() { return "image/x-xpixmap"; }
	},
	XWD {
		public String getMimeType() { return "image/x-xwindowdump"; }
	},
	/**
	 * XYZ returns the same chemical/x-pdb string as PDB.
	 */
	XYZ {
		public String getMimeType() { return "chemical/x-pdb"; }
	},
	/**
	 * ZIP is declared last, so its ordinal is values().length - 1.
	 */
	ZIP {
		public String getMimeType() { return "application/zip"; }
	};
	
	/**
	 * Because the method is abstract, every constant must supply its own body, and a new constant
	 * without one fails to compile. Each body here returns a fixed non-null literal, so the result
	 * is the same on every call and needs no null check.
	 */
	public abstract String getMimeType();
	
	/**
	 * Builds the extension from the constant name by turning each underscore into a dot and
	 * lower-casing the result. For example, TAR_GZ gives "tar.gz" and F90 gives "f90". No leading
	 * dot is added, so callers joining it to a file name supply the dot. Lower-casing uses the
	 * root locale.
	 */
	public String getExtension(){
		// name() returns the declared identifier and cannot be overridden, so the result does not
		// depend on any toString override.
		return name().replace('_', '.').toLowerCase(Locale.ROOT);
	}

	/**
	 * Any non-null text that names no constant, such as "docx", makes valueOf throw
	 * IllegalArgumentException. Callers therefore need both a null check on the result and a catch
	 * for unknown extensions. Example: "Tar.Gz" becomes "TAR_GZ" and returns TAR_GZ.
	 */
	public static FileTypeEnum getFileType(String extension) {
		// The null test must come first, because calling replace on a null string would throw
		// NullPointerException.
		if (extension!=null){
			// The extension must come without a leading dot or base name. ".pdf" turns into "_PDF"
			// and "report.pdf" into "REPORT_PDF", and neither names a constant. Upper-casing first
			// makes the lookup ignore case. Upper-casing uses the root locale.
			return FileTypeEnum.valueOf(extension.replace('.', '_').toUpperCase(Locale.ROOT));
		} else {
			// Null input gives null out, with no default constant chosen in its place.
			return null;
		}
	}
	
}
