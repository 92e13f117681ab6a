/*
 * Lays out a registration screen that asks for three fingerprint samples: a title, a separator,
 * two instruction lines, three stacked sample-status labels and a bordered image area to their
 * right. All texts, icons and enabled states are fixed in initComponents, and the class has no
 * methods that change them afterwards. The first sample label starts enabled and bold. The second
 * and third start disabled, so Swing draws them with the disabled waiting icon from
 * BiometricApplet. The panel holds no reference to the applet and uses only its static icons.
 */
package br.com.lantatra.jheat.biometry;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

public class BiometricRegistrationPanel extends JPanel {

	private JLabel bioAuthLabel;
	private JLabel labelPosicionarDedo;
	private JLabel labelPrimeiraAmostra;
    private JLabel labelSegundaAmostra;
    private JLabel labelTerceiraAmostra;
    private JLabel labelTexto3Digitais;
    private JLabel labelTitle;
    private JSeparator separator01;

    public BiometricRegistrationPanel() {
        initComponents();
    }

    private void initComponents() {

        labelTitle = new JLabel();
        separator01 = new JSeparator();
        labelTexto3Digitais = new JLabel();
        labelPosicionarDedo = new JLabel();
        labelPrimeiraAmostra = new JLabel();
        labelSegundaAmostra = new JLabel();
        labelTerceiraAmostra = new JLabel();
        bioAuthLabel = new JLabel();

        // Bold, and 6 points over the default size, so a 12-point font becomes 18.
        labelTitle.setFont(labelTitle.getFont().deriveFont(labelTitle.getFont().getStyle() | Font.BOLD, labelTitle.getFont().getSize()+6));
        labelTitle.setText("Cadastro de Impress\u00e3o Digital");

        // The long texts are split across string literals only to keep source lines short; a
        // plain-text JLabel still shows each one on a single line.
        labelTexto3Digitais.setText("Para realiza\u00e7\u00e3o do cadastro, s\u00e3o necess\u00e1rias 3 "
        		+ "amostras de impress\u00e3o digital.");

        labelPosicionarDedo.setText("Por favor, posicione seu dedo sobre o leitor de"
        		+ " impress\u00f5es digitais e aguarde.");

        // Only the first sample label is made bold, which sets it apart from the two labels that
        // start disabled.
        labelPrimeiraAmostra.setFont(labelPrimeiraAmostra.getFont().deriveFont(labelPrimeiraAmostra.getFont().getStyle() | Font.BOLD));
        labelPrimeiraAmostra.setIcon(BiometricApplet.waitingIcon);
        labelPrimeiraAmostra.setText("Aguardando Impress\u00e3o Digital");
        labelPrimeiraAmostra.setDisabledIcon(BiometricApplet.waitingIconDisabled);
        labelPrimeiraAmostra.setIconTextGap(8);

        labelSegundaAmostra.setIcon(BiometricApplet.waitingIcon);
        labelSegundaAmostra.setText("Aguardando Primeira Amostra...");
        labelSegundaAmostra.setDisabledIcon(BiometricApplet.waitingIconDisabled);
        // A disabled JLabel paints its disabled icon and greyed text, so this label shows
        // waitingIconDisabled until it is enabled.
        labelSegundaAmostra.setEnabled(false);
        labelSegundaAmostra.setIconTextGap(8);

        labelTerceiraAmostra.setIcon(BiometricApplet.waitingIcon);
        labelTerceiraAmostra.setText("Aguardando Segunda Amostra...");
        labelTerceiraAmostra.setDisabledIcon(BiometricApplet.waitingIconDisabled);
        // Disabled like the second label, so it gets the same disabled-icon rendering.
        labelTerceiraAmostra.setEnabled(false);
        labelTerceiraAmostra.setIconTextGap(8);

        bioAuthLabel.setIcon(null);
        bioAuthLabel.setBorder(BorderFactory.createTitledBorder(""));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the title, separator and instruction lines span the full width. Below them
        // the three sample labels form a left column, followed by a fixed 18-pixel gap and the
        // image label, which prefers 240 pixels and takes up any extra width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(separator01, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
                    .addComponent(labelTitle)
                    .addComponent(labelTexto3Digitais)
                    .addComponent(labelPosicionarDedo)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(labelTerceiraAmostra)
                            .addComponent(labelPrimeiraAmostra)
                            .addComponent(labelSegundaAmostra))
                        .addGap(18, 18, 18)
                        .addComponent(bioAuthLabel, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the sample labels stack with related gaps in a group that shares its rows
        // with the image label. The image label prefers 245 pixels and takes any extra height, so
        // the sample column stays at the top.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelTitle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(separator01, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelTexto3Digitais)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelPosicionarDedo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(labelPrimeiraAmostra)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(labelSegundaAmostra)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(labelTerceiraAmostra))
                    .addComponent(bioAuthLabel, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE))
                .addContainerGap())
        );
    }

}
