/*
 * Builds the authentication screen that the applet shows as its content pane: a bold enlarged
 * title, a separator, a status line and a bordered label for the captured fingerprint.
 * BiometricApplet creates the panel in init and updates the status line through
 * getLabelAuthStatusDescription. It passes each captured image to setAcquiredImage, which keeps
 * the image and shows a 150-pixel-high scaled copy. The status label starts in the waiting state,
 * using icons that BiometricApplet loads as static fields.
 */
package br.com.lantatra.jheat.biometry;

import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

public class BiometricAuthPanel extends JPanel {

	private BiometricApplet parent;
	private BufferedImage acquiredImage;
	
	private JLabel bioAuthLabel;
	private JLabel labelAuthStatusDescription;
    private JLabel labelTitulo;
    private JSeparator separator01;

    public BiometricAuthPanel(BiometricApplet parent) {
        this.parent = parent;
        initComponents();
    }

    private void initComponents() {

        labelAuthStatusDescription = new JLabel();
        labelTitulo = new JLabel();
        separator01 = new JSeparator();
        bioAuthLabel = new JLabel();

        // ORing Font.BOLD into the current style adds bold and keeps any italic the look-and-feel
        // font already has.
        labelAuthStatusDescription.setFont(labelAuthStatusDescription.getFont().deriveFont(labelAuthStatusDescription.getFont().getStyle() | Font.BOLD));
        labelAuthStatusDescription.setIcon(BiometricApplet.waitingIcon);
        labelAuthStatusDescription.setText("Aguardando Impressão Digital...");
        labelAuthStatusDescription.setDisabledIcon(BiometricApplet.waitingIconDisabled);
        labelAuthStatusDescription.setIconTextGap(8);

        // Uses the same bold derivation and raises the size 6 points over the default, so a
        // 12-point font becomes 18.
        labelTitulo.setFont(labelTitulo.getFont().deriveFont(labelTitulo.getFont().getStyle() | Font.BOLD, labelTitulo.getFont().getSize()+6));
        labelTitulo.setText("Autenticação Biométrica");

        bioAuthLabel.setIcon(null);
        // An empty titled border draws a frame around the image area even before any image is set.
        bioAuthLabel.setBorder(BorderFactory.createTitledBorder(""));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // All four components share one leading-aligned column. Those given DEFAULT_SIZE, 280,
        // Short.MAX_VALUE prefer 280 pixels but stretch with the panel width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(labelAuthStatusDescription, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addComponent(labelTitulo)
                    .addComponent(separator01, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addComponent(bioAuthLabel, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE))
                .addContainerGap())
        );
        // From top to bottom the order is title, separator, status, image. The separator is pinned
        // to 10 pixels, and only the image label grows vertically, from a preferred 265.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelTitulo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(separator01, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelAuthStatusDescription)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bioAuthLabel, GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE)
                .addContainerGap())
        );
    }
    
    public BufferedImage getAcquiredImage() {
		return acquiredImage;
	}


	/**
	 * The argument must be non-null because it is scaled at once. A width of -1 keeps the aspect
	 * ratio, so a 200x400 image is shown at 75x150.
	 */
	public void setAcquiredImage(BufferedImage acquiredImage) {
		this.acquiredImage = acquiredImage;
		bioAuthLabel.setIcon(new ImageIcon(acquiredImage.getScaledInstance(-1, 150, Image.SCALE_SMOOTH)));
		bioAuthLabel.validate();
	}

	public JLabel getLabelAuthStatusDescription() {
		return labelAuthStatusDescription;
	}


	public JLabel getLabelTitulo() {
		return labelTitulo;
	}


	public JSeparator getSeparator01() {
		return separator01;
	}

}
