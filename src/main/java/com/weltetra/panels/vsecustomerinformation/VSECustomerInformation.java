/*
 * Builds an installer panel that collects a license key, a VSE name and a port, and blocks the
 * Next button until all three pass validation. setupUI stores the proxy and GUI service, then
 * initialize lazily creates and places every component. Each key event in a text field runs the
 * matching validate method, which colours the field, shows or clears its error label, stores the
 * result in a static flag on VSEPanelValidator and recomputes the Next button state. okToContinue
 * writes the three field texts back into installer variables.
 */
package com.weltetra.panels.vsecustomerinformation;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class VSECustomerInformation extends CustomCodePanel implements GUIAccess{
	private static final long serialVersionUID = 1L;

	/**
	 * Instance vars
	 */
	private boolean isSetup = false;
	/**
	 * Assigned in setupUI before initialize runs, because the text-field getters read their
	 * starting text from installer variables through it.
	 */
	private CustomCodePanelProxy ccpp;
	/**
	 * GUI service taken from the proxy; used to set the frame title and to enable or disable Next.
	 */
	GUIAccess gui;
	private JLabel jLabelLicenseKey;
	private JLabel jLabelLicenseKeyAsterisk;
	private JLabel jLabelVSENameAsterisk;
	private JLabel jLabelVSEName;
	private JLabel jLabelPanelPrompt;
	List<String> localAddresses;
	List<String> comboTooltips;
	private JLabel jLabelPortError;
	private JLabel jLabelNameError;
	/**
	 * Recreated on every initialize, but the field states it combines are static, so earlier
	 * results carry over to the new instance.
	 */
	private VSEPanelValidator panelValidator;
	private JTextField jTextVSEPort;
	private JSeparator jSeparator1;
	private JLabel jLabelLicenseError;
	private JTextField jTextVSEName;
	private JTextField jTextLicenseKey;
	private JLabel jLabelPortAsterisk;
	private JLabel jLabelPort;
	
	
	
	/**
	 * Empty constructor
	 */
	public VSECustomerInformation() {
	}
    
	/**
	 * Constructor used by the GUI builder instance
	 */
	public VSECustomerInformation(Boolean initGUI) {
	}
	
	public String getTitle() {
		return "Get Customer Information";
	}

	
	/**
	 * Revalidates only fields whose installer variable already holds text, so an untouched field
	 * shows no error on first display. For example, an empty $SITEPORT$ skips validatePort,
	 * PortState keeps its last value (false at start), and the final call leaves Next disabled.
	 */
	@Override
	public void panelIsDisplayed() {
		if (!("".equals(ccpp.substitute("$SITEPORT$"))) && ccpp.substitute("$SITEPORT$") != null)
		validatePort();
		if (!("".equals(ccpp.substitute("$SITE_LICENSE$"))) && ccpp.substitute("$SITE_LICENSE$") != null)
		validateLicense();
		if (!("".equals(ccpp.substitute("$SITENAME$"))) && ccpp.substitute("$SITENAME$") != null)
		validateName();
		validateEntirePanel();
	}
	
	
	/**
	 * Copies the current field texts back into the installer variables and always returns true, so
	 * in this code the Next button state is the only gate on invalid input.
	 */
	@Override
	public boolean okToContinue() {
		ccpp.setVariable("$SITE_LICENSE$", getJTextLicenseKey().getText());
		ccpp.setVariable("$SITENAME$", getJTextVSEName().getText());
		ccpp.setVariable("$SITEPORT$", getJTextVSEPort().getText());
		return true;
	}
	
	/**
	 *  Create the custom panel
	 */
	public boolean setupUI(CustomCodePanelProxy proxy) {	
	    // removeAll clears the panel, but the component fields stay non-null, so the getters hand
	    // back the existing components with their current text instead of reloading it from the
	    // variables.
	    if(isSetup) {
	      this.removeAll();
	    }
	    ccpp = proxy;
	    gui = (GUIAccess) proxy.getService(GUIAccess.class);
	    // Must follow the ccpp assignment, since the text-field getters call ccpp.substitute while
	    // building.
	    initialize();
	    isSetup = true;
	    // Relies on gui having been fetched above.
	    gui.getFrame().setTitle(getTitle());
	    
	    return true;	
	}
	
	private void initialize() {		
		panelValidator = new VSEPanelValidator();
		// A null layout makes every setBounds value an absolute pixel position inside the 426 by
		// 310 panel.
		this.setLayout(null);
		this.setSize(426, 310);
		this.setFont(new Font("Dialog", Font.PLAIN, 16));
		this.add(getJLabelLicenseKey());
		this.add(getJLabelPanelPrompt());
		this.add(getJLabelVSEName());
		this.add(getJLabelVSENameAsterisk());
		this.add(getJLabelLicenseKeyAsterisk());
		this.add(getJLabelPort());
		this.add(getJLabelPortAsterisk());
		this.add(getJTextVSEPort());
		this.add(getJTextLicenseKey());
		this.add(getJTextVSEName());
		this.add(getJLabelLicenseError());
		this.add(getJSeparator1());
		this.add(getJLabelNameError());
		this.add(getJLabelPortError());
	}
	
	/**
	 * Next is enabled only when the port, name and license flags are all true.
	 */
	private void validateEntirePanel(){
		boolean isPanelValid = panelValidator.validateEntirePanel();
		if (isPanelValid)
			gui.setNextButtonEnabled(true);	
		else
			gui.setNextButtonEnabled(false);
	}
	
	
	/**
	 * Each getter creates its component on first call and caches it in a field, so later calls
	 * return the same instance.
	 */
	public JLabel getJLabelLicenseKey() {
		if(jLabelLicenseKey == null) {
			jLabelLicenseKey = new JLabel();
			jLabelLicenseKey.setText("License Key:");
			jLabelLicenseKey.setBounds(50, 50, 92, 15);
		}
		return jLabelLicenseKey;
	}
	
	public JLabel getJLabelPanelPrompt() {
		if(jLabelPanelPrompt == null) {
			jLabelPanelPrompt = new JLabel();
			jLabelPanelPrompt.setText("Please fill in the following information");
			jLabelPanelPrompt.setBounds(12, 10, 230, 15);
			jLabelPanelPrompt.setFont(new Font("Dialog", Font.BOLD, 12));
		}
		return jLabelPanelPrompt;
	}
	
	public JLabel getJLabelVSEName() {
		if(jLabelVSEName == null) {
			jLabelVSEName = new JLabel();
			jLabelVSEName.setText("VSE Name:");
			jLabelVSEName.setBounds(50, 120, 92, 15);
		}
		return jLabelVSEName;
	}
	
	/**
	 * Red asterisks sit at x=35, just left of the labels at x=50, and mark the three required
	 * fields.
	 */
	private JLabel getJLabelVSENameAsterisk() {
		if(jLabelVSENameAsterisk == null) {
			jLabelVSENameAsterisk = new JLabel();
			jLabelVSENameAsterisk.setText("*");
			jLabelVSENameAsterisk.setBounds(35, 120, 12, 15);	
			jLabelVSENameAsterisk.setFont(new Font("Dialog", Font.BOLD, 16));
			jLabelVSENameAsterisk.setForeground(new Color(255, 0, 0));
		}
		return jLabelVSENameAsterisk;
	}
	
	private JLabel getJLabelLicenseKeyAsterisk() {
		if(jLabelLicenseKeyAsterisk == null) {
			jLabelLicenseKeyAsterisk = new JLabel();
			jLabelLicenseKeyAsterisk.setText("*");
			jLabelLicenseKeyAsterisk.setFont(new Font("Dialog", Font.BOLD, 16));
			jLabelLicenseKeyAsterisk.setForeground(new Color(255, 0, 0));
			jLabelLicenseKeyAsterisk.setBounds(35, 50, 12, 15);
		}
		return jLabelLicenseKeyAsterisk;
	}
	
	private JLabel getJLabelPort() {
		if(jLabelPort == null) {
			jLabelPort = new JLabel();
			jLabelPort.setText("Port:");
			jLabelPort.setBounds(50, 190, 92, 15);
		}
		return jLabelPort;
	}
	
	private JLabel getJLabelPortAsterisk() {
		if(jLabelPortAsterisk == null) {
			jLabelPortAsterisk = new JLabel();
			jLabelPortAsterisk.setText("*");
			jLabelPortAsterisk.setBounds(35, 190, 12, 15);
			jLabelPortAsterisk.setFont(new Font("Dialog", Font.BOLD, 16));
			jLabelPortAsterisk.setForeground(new Color(255, 0, 0));
		}
		return jLabelPortAsterisk;
	}
	
	private JTextField getJTextVSEPort() {
		if(jTextVSEPort == null) {
			jTextVSEPort = new JTextField();
			// The starting text comes from the installer variable, so a value stored by an earlier
			// okToContinue is shown again.
			jTextVSEPort.setText(ccpp.substitute("$SITEPORT$"));
			jTextVSEPort.setBounds(50, 210, 57, 22);
			jTextVSEPort.setToolTipText("This port will be used by the browser to connect to the VSE");
			// Validation runs on key press, type and release, so the result is recomputed several
			// times per keystroke and the release pass sees the edited text.
			jTextVSEPort.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent evt) {
					validate(evt);
				}
				public void keyReleased(KeyEvent evt) {
					validate(evt);
				}
				public void keyPressed(KeyEvent evt) {
					validate(evt);
				}
				private void validate(KeyEvent evt) {
					validatePort();
				}
			});
		}
		return jTextVSEPort;
	}
	
	/**
	 * Reads jTextVSEPort and jLabelPortError directly, so it may only run after initialize has
	 * created both. On failure the field turns pink (255,128,128) and the validator message is
	 * shown; on success both are reset.
	 */
	private void validatePort(){
		ValidationToken vsePortValidator = panelValidator.validatePort(jTextVSEPort.getText());
		boolean isVSEPortValid = vsePortValidator.isValid();
		VSEPanelValidator.PortState = isVSEPortValid;
		if (isVSEPortValid){
			jTextVSEPort.setBackground(Color.WHITE);
			jLabelPortError.setText("");
		}
		else{
			jTextVSEPort.setBackground(new Color(255, 128, 128));
			jLabelPortError.setText(vsePortValidator.getMessage());
		}
		validateEntirePanel();
	}
	
	public JTextField getJTextLicenseKey() {
		if(jTextLicenseKey == null) {
			jTextLicenseKey = new JTextField();
			// The field holds the license in the form VSEPanelValidator decrypts before checking
			// it.
			String tempLicense = ccpp.substitute("$SITE_LICENSE$");
			jTextLicenseKey.setText(tempLicense);
			jTextLicenseKey.setBounds(50, 70, 202, 21);
			jTextLicenseKey.setToolTipText("Please enter a valid VSE license");
			jTextLicenseKey.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent evt) {
					validate(evt);
				}
				public void keyReleased(KeyEvent evt) {
					validate(evt);
				}
				public void keyPressed(KeyEvent evt) {
					validate(evt);
				}
				private void validate(KeyEvent evt) {
					validateLicense();
				}
			});
		}
		return jTextLicenseKey;
	}
	
	/**
	 * Follows the same steps as validatePort, but for the license field, LicenseState and
	 * jLabelLicenseError.
	 */
	private void validateLicense(){
		ValidationToken vseLicenseValidator = panelValidator.validateVSELicense(jTextLicenseKey.getText());	
		boolean isVSELicenseValid = vseLicenseValidator.isValid();
		VSEPanelValidator.LicenseState = isVSELicenseValid;
		if (isVSELicenseValid){
			jTextLicenseKey.setBackground(Color.WHITE);
			jLabelLicenseError.setText("");
		}
		else{
			jTextLicenseKey.setBackground(new Color(255, 128, 128));
			jLabelLicenseError.setText(vseLicenseValidator.getMessage());
		}
		validateEntirePanel();
	}
	
	public JTextField getJTextVSEName() {
		if(jTextVSEName == null) {
			jTextVSEName = new JTextField();
			jTextVSEName.setText(ccpp.substitute("$SITENAME$"));
			jTextVSEName.setBounds(50, 140, 202, 21);
			jTextVSEName.setToolTipText("Please enter a valid VSE name");
			jTextVSEName.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent evt) {
					validate(evt);
				}
				public void keyReleased(KeyEvent evt) {
					validate(evt);
				}
				public void keyPressed(KeyEvent evt) {
					validate(evt);
				}
				private void validate(KeyEvent evt) {
					validateName();
				}
			});
		}
		return jTextVSEName;
	}

	/**
	 * Follows the same steps as validatePort, but for the name field, VSENameState and
	 * jLabelNameError.
	 */
	private void validateName() {
		ValidationToken vseNameValidator = panelValidator.validateVSEName(jTextVSEName.getText());
		boolean isVSENameValid = vseNameValidator.isValid();
		VSEPanelValidator.VSENameState = isVSENameValid;
		if (isVSENameValid){
			jTextVSEName.setBackground(Color.WHITE);
			jLabelNameError.setText("");
		}
		else{
			jTextVSEName.setBackground(new Color(255, 128, 128));
			jLabelNameError.setText(vseNameValidator.getMessage());
		}
		validateEntirePanel();
	}
	
	/**
	 * Each error label is 364 pixels wide and sits between its field and the next label (y=95,
	 * 167, 238).
	 */
	private JLabel getJLabelLicenseError() {
		if(jLabelLicenseError == null) {
			jLabelLicenseError = new JLabel();
			jLabelLicenseError.setBounds(50, 95, 364, 21);
			jLabelLicenseError.setForeground(Color.RED);
		}
		return jLabelLicenseError;
	}
	

	private JLabel getJLabelNameError() {
		if(jLabelNameError == null) {
			jLabelNameError = new JLabel();
			jLabelNameError.setBounds(50, 167, 364, 21);
			jLabelNameError.setForeground(Color.RED);
		}
		return jLabelNameError;
	}
	
	private JLabel getJLabelPortError() {
		if(jLabelPortError == null) {
			jLabelPortError = new JLabel();
			jLabelPortError.setBounds(50, 238, 364, 21);
			jLabelPortError.setForeground(Color.RED);
		}
		return jLabelPortError;
	}
	
	private JSeparator getJSeparator1() {
		if(jSeparator1 == null) {
			jSeparator1 = new JSeparator();
			jSeparator1.setBounds(10, 35, 400, 10);
		}
		return jSeparator1;
	}

	/**
	 * These GUIAccess methods do nothing and getFrame returns null; navigation and the frame are
	 * reached through the gui service instead.
	 */
	@Override
	public void setExitButtonVisible(boolean visible) {
		
	}

	@Override
	public void setPreviousButtonVisible(boolean visible) {
		
	}

	@Override
	public void setNextButtonVisible(boolean visible) {
		
	}

	@Override
	public void goNext() {
		
	}

	@Override
	public void goPrevious() {
		
	}

	@Override
	public void setExitButtonEnabled(boolean enabled) {
		
	}

	@Override
	public void setPreviousButtonEnabled(boolean enabled) {
		
	}

	@Override
	public Frame getFrame() {
		return null;
	}
	
	/**
	 * Returns an instance for the GUI builder.
	 */
	public static Object getGUIBuilderInstance(){
		// Uses the constructor that does nothing, so no components exist until setupUI is called
		// with a proxy.
		return new VSECustomerInformation(Boolean.FALSE);
	}
}
