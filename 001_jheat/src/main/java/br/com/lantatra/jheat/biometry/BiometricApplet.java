/*
 * Shows a fingerprint capture screen as an applet: a title, a status strip and a canvas with the
 * captured finger image. init builds a lowercase-keyed map of the non-blank applet parameters and
 * lays out the components on the event thread. It then starts the SDK through the helper it
 * obtained. The two canvases only paint offscreen buffers; drawFingerImage and drawStatusImage
 * redraw those buffers from fingerImageData and status, so setFingerImageData, setFingerTemplate
 * and setStatus redraw and then repaint. Parameters named in paramsKeys override the title, the
 * background and the default text of each status.
 */
package br.com.lantatra.jheat.biometry;

import br.com.lantatra.jheat.biometry.grfinger.GRHelper__OLD;
import br.com.lantatra.jheat.webcontent.biometry.GriauleInstaller;

import com.griaule.grfingerjava.Template;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

public class BiometricApplet extends JApplet {

	private static final long serialVersionUID = 1L;

	/**
	 * Paints the fingerImage buffer, which drawFingerImage renders from fingerImageData.
	 */
	private java.awt.Canvas canvasFingerImage;
	/**
	 * A Canvas, not a label: it paints the statusImage buffer built by drawStatusImage.
	 */
	private java.awt.Canvas labelStatus;

	private JLabel labelTitle;
	private JSeparator separator;

	/**
	 * Captured image as handed in; fingerImage is the scaled, bordered copy that is actually
	 * painted.
	 */
	private Image fingerImageData;

	private Image fingerImage;
	private Image statusImage;

	private Template fingerTemplate;

	private Map<String, String> params;

	private GRHelper__OLD biometryHelper;

	/**
	 * Keys read by getParameterInfo; a key with no value, or only blanks, is left out of params.
	 */
	private static String[] paramsKeys = new String[] { "title", "unplugged",
		"waiting", "acquiring", "error", "high-quality", "medium-quality",
		"low-quality", "background" };

	public static Icon waitingIcon;
	public static Icon acceptedIcon;
	public static Icon errorIcon;

	public static Icon waitingIconDisabled;
	public static Icon acceptedIconDisabled;
	public static Icon errorIconDisabled;

	/**
	 * False when any icon failed to load; the icon fields are then null and drawStatusImage draws
	 * text only.
	 */
	public static boolean imagesLoaded;

	private StatusEnum status;

	static {
		try {
			// Icons come from the classpath; if any read fails, all three icon fields are set back
			// to null, not just the missing one.
			waitingIcon = new ImageIcon(ImageIO.read(BiometricApplet.class
					.getResourceAsStream("/images/waiting.png")));
			acceptedIcon = new ImageIcon(ImageIO.read(BiometricApplet.class
					.getResourceAsStream("/images/ok.png")));
			errorIcon = new ImageIcon(ImageIO.read(BiometricApplet.class
					.getResourceAsStream("/images/error.png")));

			imagesLoaded = true;
		} catch (Exception e) {
			waitingIcon = null;
			acceptedIcon = null;
			errorIcon = null;

			waitingIconDisabled = null;
			acceptedIconDisabled = null;
			errorIconDisabled = null;

			imagesLoaded = false;

			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see java.applet.Applet#init()
	 */
	@Override
	public void init() {
		try {
			// invokeAndWait runs the setup on the event thread and blocks init until it finishes,
			// so start sees built components.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					biometryHelper = GRHelper__OLD.getInstance(BiometricApplet.this);

					fingerImage = null;

					try {
						// Set before initComponents so the new components use the system look and
						// feel.
						UIManager.setLookAndFeel(UIManager
								.getSystemLookAndFeelClassName());
					} catch (Exception e) {
						e.printStackTrace();
					}

					params = new HashMap<String, String>();

					// getParameterInfo returns rows of {key, "string", value}, so column 0 is the
					// key and column 2 the value.
					if ((getParameterInfo() != null) && (getParameterInfo().length > 0)) {
						for (String[] paramInfo : getParameterInfo()) {
							params.put(paramInfo[0].toLowerCase().trim(), paramInfo[2]);
						}
					}

					if (params.containsKey("background")) {
						// Color.decode expects a form like "#rrggbb". A bad value is printed and
						// the default background is kept.
						try {
							Color background = Color.decode(params.get("background").trim());
							setBackground(background);
							getContentPane().setBackground(background);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

					// Must follow the params map, since initComponents reads the title from it;
					// the SDK is started last, once the canvases exist.
					initComponents();
					biometryHelper.initSDK();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initComponents()
	{
		labelTitle = new JLabel();
		separator = new JSeparator();
		labelStatus = getStatusCanvas();
		canvasFingerImage = getFingerCanvas();

		// ======== this ========
		setName("biometricApplet");

		// ---- labelTitle ----
		labelTitle.setFont(labelTitle.getFont().deriveFont(
				labelTitle.getFont().getStyle() | java.awt.Font.BOLD,
				labelTitle.getFont().getSize() + 6f));
		// Falls back to the built-in title when no non-blank "title" parameter was given.
		labelTitle.setText(params.containsKey("title") ? params.get("title")
				: "Autentica\u00e7\u00e3o Biom\u00e9trica");
		labelTitle.setFocusable(false);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.TRAILING)
										.addComponent(canvasFingerImage,
												GroupLayout.Alignment.LEADING,
												GroupLayout.DEFAULT_SIZE, 380,
												Short.MAX_VALUE)
												.addComponent(labelStatus,
														GroupLayout.Alignment.LEADING,
														GroupLayout.DEFAULT_SIZE, 380,
														Short.MAX_VALUE)
														.addComponent(separator,
																GroupLayout.Alignment.LEADING,
																GroupLayout.DEFAULT_SIZE, 380,
																Short.MAX_VALUE)
																.addComponent(labelTitle,
																		GroupLayout.Alignment.LEADING))
																		.addContainerGap()));
		// The status canvas is fixed at 32 pixels high, matching the 32-pixel statusImage buffer.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(labelTitle)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(separator,
								GroupLayout.PREFERRED_SIZE, 10,
								GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(labelStatus,
												GroupLayout.PREFERRED_SIZE, 32,
												GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(
														LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(canvasFingerImage,
																GroupLayout.DEFAULT_SIZE, 274,
																Short.MAX_VALUE).addContainerGap()));
	}

	private Canvas getFingerCanvas() {
		Canvas fingerCanvas = new Canvas() {
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				// Null until start or setFingerImageData first renders the buffer, so nothing is
				// drawn before that.
				if (fingerImage != null) {
					g.drawImage(fingerImage, 0, 0, null);
				}
			}
		};

		return fingerCanvas;
	}

	private Canvas getStatusCanvas() {
		Canvas statusCanvas = new Canvas() {
			@Override
			public void paint(Graphics g) {
				super.paint(g);

				if (statusImage != null) {
					g.drawImage(statusImage, 0, 0, null);
				}
			}
		};

		return statusCanvas;
	}

	/* (non-Javadoc)
	 * @see java.applet.Applet#start()
	 */
	@Override
	public void start() {
		// Both buffers take their size from the canvases, so they are rendered here and not in
		// init.
		drawFingerImage();
		drawStatusImage();

		canvasFingerImage.repaint();
		labelStatus.repaint();
	}

	private void drawFingerImage() {
		// The buffer is sized once, from the canvas size at first call; later resizes keep the old
		// buffer.
		if (fingerImage == null) {
			fingerImage = new BufferedImage(canvasFingerImage.getWidth(), canvasFingerImage
					.getHeight(), BufferedImage.TYPE_INT_RGB);
		}

		java.awt.Graphics g = fingerImage.getGraphics();

		g.setColor(canvasFingerImage.getBackground());
		g.fillRect(0, 0, canvasFingerImage.getWidth(), canvasFingerImage.getHeight());

		if (fingerImageData != null) {
			// Desenha a imagem da digital reduzida
			Image fingerImageSmall =
				fingerImageData.getScaledInstance(-1, canvasFingerImage
						.getHeight() - 20, Image.SCALE_SMOOTH);

			// Centres the scaled image: for a 380-wide canvas and a 190-wide image, x = (380 -
			// 190) / 2 = 95.
			g.drawImage(fingerImageSmall, (canvasFingerImage.getWidth() - fingerImageSmall
					.getWidth(null)) / 2, (canvasFingerImage.getHeight() - fingerImageSmall
							.getHeight(null)) / 2, null);
		}

		// Gray outer border on the last pixel row and column, then a white one inset by one pixel.
		g.setColor(java.awt.Color.decode("#d0d0d0"));
		g
		.drawRoundRect(0, 0, canvasFingerImage.getWidth() - 1, canvasFingerImage
				.getHeight() - 1, 5, 5);

		g.setColor(java.awt.Color.decode("#ffffff"));
		g.drawRoundRect(1, 1, canvasFingerImage.getWidth() - 3, canvasFingerImage
				.getHeight() - 3, 5, 5);
	}

	private void drawStatusImage() {
		if (statusImage == null) {
			System.out.println("Label Status: " + labelStatus);
			// At least 350 pixels wide so the text fits even if the canvas is still narrower; e.g.
			// a 0-wide canvas still gets 350.
			statusImage =
				new BufferedImage(
						Math.max(350, labelStatus.getWidth()), 32, BufferedImage.TYPE_INT_RGB);
		}

		java.awt.Graphics g = statusImage.getGraphics();

		g.setColor(labelStatus.getBackground());
		g.fillRect(0, 0, labelStatus.getWidth(), labelStatus.getHeight());

		// No status set yet means WAITING.
		if (status == null) {
			status = StatusEnum.WAITING;
		}

		if (status.getIcon() != null) {
			status.getIcon().paintIcon(labelStatus, g, 0, 0);
		}

		// The icon is drawn at x 0 and the text at x 40, baseline 21, in the 32-pixel strip; each
		// case prefers the matching parameter over the enum's default message.
		g.setColor(status.getColor());
		switch (status) {
		case UNPLUGGED: {
			g.drawString(params.containsKey("unplugged") ? params.get("unplugged")
					: status.getMessage(), 40, 21);
			break;
		}
		case WAITING: {
			g.drawString(params.containsKey("waiting") ? params.get("waiting")
					: status.getMessage(), 40, 21);
			break;
		}
		case ACQUIRING: {
			g.drawString(params.containsKey("acquiring") ? params.get("acquiring")
					: status.getMessage(), 40, 21);
			break;
		}
		case HIGH_QUALITY: {
			g.drawString(params.containsKey("high-quality") ? params
					.get("high-quality") : status.getMessage(), 40, 21);
			break;
		}
		case MEDIUM_QUALITY: {
			g.drawString(params.containsKey("medium-quality") ? params
			                                                  .get("medium-quality") : status.getMessage(), 40, 21);
			break;
		}
		case LOW_QUALITY: {
			g.drawString(params.containsKey("low-quality") ? params.get("low-quality")
					: status.getMessage(), 40, 21);
			break;
		}
		case ERROR: {
			g.drawString(params.containsKey("error") ? params.get("error")
					: status.getMessage(), 40, 21);
			break;
		}
		}
	}

	// <editor-fold defaultstate="collapsed" desc="getters and setters">
	public Template getFingerTemplate() {
		return fingerTemplate;
	}

	/**
	 * Maps the template quality to a status: -1 gives ERROR, 0 LOW_QUALITY, 1 MEDIUM_QUALITY, 2
	 * HIGH_QUALITY; any other value leaves the status as it was.
	 */
	public void setFingerTemplate(Template fingerTemplate) {
		this.fingerTemplate = fingerTemplate;

		if (fingerTemplate.getQuality() == -1) {
			setStatus(StatusEnum.ERROR);
		} else {
			switch (fingerTemplate.getQuality()) {
			case 0: {
				setStatus(StatusEnum.LOW_QUALITY);
				break;
			}
			case 1: {
				setStatus(StatusEnum.MEDIUM_QUALITY);
				break;
			}
			case 2: {
				setStatus(StatusEnum.HIGH_QUALITY);
				break;
			}
			}
		}
	}

	public Image getFingerImageData() {
		return fingerImageData;
	}

	/**
	 * Redraws the buffer at once so the next repaint shows the new image.
	 */
	public void setFingerImageData(Image fingerImageData) {
		this.fingerImageData = fingerImageData;
		drawFingerImage();
		canvasFingerImage.repaint();
	}

	/**
	 * Writes each template byte as a signed decimal followed by ";", e.g. bytes 5 and -3 give
	 * "5;-3;"; with no template or no data the result is "".
	 */
	public String getTemplate() {
		StringBuilder stringByte = new StringBuilder("");
		if ((fingerTemplate != null) && (fingerTemplate.getData() != null)) {
			for (byte c : fingerTemplate.getData()) {
				stringByte.append(c);
				stringByte.append(";");
			}
		}
		return stringByte.toString();
	}

	public String getQualityExtraction() {
		return String.valueOf(fingerTemplate.getQuality());
	}

	public String getHardwareKey() throws FileNotFoundException, IOException {
		// Element 0 of the extracted pair is the hardware key, element 1 the product key.
		return GriauleInstaller.extractHardwareAndProductKey()[0];
	}

	public String getProductKey() throws FileNotFoundException, IOException {
		return GriauleInstaller.extractHardwareAndProductKey()[1];
	}

	/**
	 * The status buffer is redrawn before the repaint, since the canvas only copies statusImage.
	 */
	public void setStatus(StatusEnum status) {
		this.status = status;
		drawStatusImage();
		labelStatus.repaint();
	}

	public void reportException(Exception e) {
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="overridden methods">
	/* (non-Javadoc)
	 * @see java.applet.Applet#destroy()
	 */
	@Override
	public void destroy() {
		try {
			// Shuts the SDK down on the event thread, as init started it there.
			EventQueue.invokeAndWait(new Runnable() {

				public void run() {
					biometryHelper.destroySDK();

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see java.applet.Applet#getParameterInfo()
	 */
	@Override
	public String[][] getParameterInfo() {
		// Builds the rows that init reads; only parameters actually supplied with non-blank text
		// appear, so a missing key keeps its default.
		List<String[]> listParamsInfo = new ArrayList<String[]>();

		for (String paramKey : paramsKeys) {
			String messageParam = getParameter(paramKey);
			if ((messageParam != null) && (messageParam.trim().length() > 0)) {
				listParamsInfo.add(new String[] { paramKey, "string", messageParam });
			}
		}

		String[][] paramsInfo = new String[listParamsInfo.size()][3];
		listParamsInfo.toArray(paramsInfo);

		return paramsInfo;
	}

	// </editor-fold>

	public enum StatusEnum {
		/**
		 * Each status pairs an icon, a disabled icon, default text and text colour; the icons are
		 * read from the applet's static fields when the enum is first used.
		 */
		UNPLUGGED(waitingIcon, waitingIconDisabled, "Leitor Biom\u00e9trico Desligado.",
				Color.BLACK), WAITING(waitingIcon, waitingIconDisabled,
						"Aguardando Dispositivo...", Color.BLACK), ACQUIRING(waitingIcon,
								waitingIconDisabled, "Lendo digital...", Color.BLACK), HIGH_QUALITY(
										acceptedIcon, acceptedIconDisabled,
										"Leitura efetuada. Qualidade: Alta.", Color
										.decode("#00cc00")), MEDIUM_QUALITY(errorIcon,
												errorIconDisabled,
												"Leitura efetuada. Qualidade: M\u00e9dia.", Color
												.decode("#ff6d06")), LOW_QUALITY(
														errorIcon, errorIconDisabled,
														"Leitura efetuada. Qualidade: Baixa.", Color
														.decode("#cc0000")), ERROR(waitingIcon,
																waitingIconDisabled, "Erro.", Color
																.decode("#cc0000"));

		private Icon icon;
		private Icon disabledIcon;
		private String message;
		private Color color;

		StatusEnum(Icon icon, Icon disabledIcon, String message, Color color) {
			this.icon = icon;
			this.disabledIcon = disabledIcon;
			this.message = message;
			this.color = color;
		}

		public Icon getIcon() {
			return icon;
		}

		public Icon getDisabledIcon() {
			return disabledIcon;
		}

		public String getMessage() {
			return message;
		}

		public Color getColor() {
			return color;
		}
	}
}
