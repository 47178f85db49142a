/*
 * Builds a Swing toolbar of icon buttons split into groups by separators. Their clicks reach the
 * ActionListener given to the constructor as action commands such as "load" or "run". An optional
 * keyboard toggle reports its clicks to the StateListener instead. A button is created only when
 * both its enabled and disabled GIFs are found on the classpath. The host then drives button state
 * through setRecording, resetButtons and applyStatus, which decodes a status byte into the mode
 * constants. setKeyboardEnabled updates the toggle's icon and tooltip, which a click alone never
 * changes.
 */
package norbero.ui;

import norbero.event.StateEvent;
import norbero.event.StateListener;
import norbero.grid.FontUtil;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.JToolTip;

/**
 * 工具条
 */
public class CaseToolBar extends JToolBar {
	
	/** 空闲模式 */
	public static final int MODE_IDLE = 0;

	/** 编辑模式 */
	public static final int MODE_EDIT = MODE_IDLE + 1;

	/** 录制模式 */
	public static final int MODE_RECORD = MODE_EDIT + 1;

	/** 录制屏幕模式 */
	public static final int MODE_SCREEN = MODE_RECORD + 2;

	/** 执行模式 */
	public static final int MODE_RUN = MODE_SCREEN + 1;

	/** 可使用键盘模式 */
	public static final int MODE_KEYBOARD = MODE_RUN + 1;

	/** 事件监听器 */
	private ActionListener listener;

	/** 事件处理器 */
	private StateListener eventHandler;

	/** 系统当前状态 */
	private int currentMode = -1;

	/** 键盘启用图标 */
	private ImageIcon keyboardEnabledIcon;

	/** 键盘停用图标 */
	private ImageIcon keyboardDisabledIcon;

	/** 连接按钮 */
	private JButton connectButton;

	/** 断开按钮 */
	private JButton disconnectButton;

	/** 新建按钮 */
	private JButton addButton;

	/** 删除按钮 */
	private JButton deleteButton;

	/** 打开按钮 */
	private JButton openButton;

	/** 复制按钮 */
	private JButton copyButton;

	/** 粘贴按钮 */
	private JButton pasteButton;

	/** 属性按钮 */
	private JButton propertyButton;

	/** 加载按钮 */
	private JButton loadButton;

	/** 导出按钮 */
	private JButton exportButton;

	/** 放大按钮 */
	private JButton zoomInButton;

	/** 录屏按钮 */
	private JButton screenButton;

	private JButton caseButton;

	private JButton doButton;

	/** 缩小按钮 */
	private JButton zoomOutButton;

	/** 保存按钮 */
	private JButton saveButton;

	/** 运行按钮 */
	private JButton runButton;

	/** 刷新按钮 */
	private JButton refreshButton;

	/** 新建按钮 */
	private JButton newButton;

	/** 开始录制按钮 */
	private JButton startRecordButton;

	/** 停止录制按钮 */
	private JButton endRecordButton;

	private JButton gotoButton;

	/** 停止运行按钮 */
	private JButton stopButton;

	/** 帮助按钮 */
	private JButton helpButton;

	/** 键盘按钮 */
	private KeyboardButton keyboardButton;

	/**
	 * 配置工具条
	 * 
	 * @param listener
	 *        事件监听器
	 * @param eh
	 *        事件处理器
	 */
	public CaseToolBar(ActionListener listener, StateListener eh) {
		super("工具栏");
		this.listener = listener;
		this.eventHandler = eh;
		// The spacer is 10 pixels wide; its height is read before any layout has run, so it is 0
		// here. Each group below ends with separator, spacer, separator, and buttons appear in
		// creation order because createButton adds each one to the bar.
		Dimension sdim = new Dimension(10, this.getHeight());

		// createButton returns null and adds nothing when either icon is missing, so any of these
		// button fields may stay null.
		this.loadButton = this.createButton("Load", "load", "加载");
		this.saveButton = this.createButton("Save", "save", "保存");
		this.addSeparator();
		this.addSeparator(sdim);
		this.addSeparator();

		this.addButton = this.createButton("Add", "add", "新建");
		this.deleteButton = this.createButton("Delete", "delete", "删除");
		this.propertyButton = this.createButton("Property", "property", "属性");
		this.addSeparator();
		this.addSeparator(sdim);
		this.addSeparator();

		this.copyButton = this.createButton("Copy", "copy", "复制");
		this.pasteButton = this.createButton("Paste", "paste", "粘贴");
		this.addSeparator();
		this.addSeparator(sdim);
		this.addSeparator();

		this.connectButton = this.createButton("Connect", "connect", "连接");
		this.disconnectButton = this.createButton("Disconnect", "disconnect",
				"断开");
		this.addSeparator();
		this.addSeparator(sdim);
		this.addSeparator();

		this.startRecordButton = this.createButton("start_record",
				"start_record", "开始录制");
		this.endRecordButton = this.createButton("end_record", "end_record",
				"停止录制");
		this.screenButton = this.createButton("SubmitZone", "screen", "屏幕");
		// Recording starts off: start is clickable and stop is not, the same state
		// setRecording(false) produces.
		this.startRecordButton.setEnabled(true);
		this.endRecordButton.setEnabled(false);
		this.addSeparator();
		this.addSeparator(sdim);
		this.addSeparator();

		this.runButton = this.createButton("Run", "run", "运行");
		this.stopButton = this.createButton("Stop", "stop", "停止运行");
		this.addSeparator();

		// The keyboard toggle, and the separator after it, are added only if both kb.gif icons
		// load; otherwise keyboardButton stays null.
		if (this.loadKeyboardIcons()) {
			this.keyboardButton = this.createKeyboardButton(true, "keyboard",
					"键盘");
			this.addSeparator();
		}

		this.helpButton = this.createButton("HelpIndex", "helpindex", "帮助");

		// resetButtons disables run and stop. setKeyboardEnabled(true) then replaces the "键盘"
		// tooltip set in createKeyboardButton with the allowed-input text from updateState.
		this.resetButtons();
		this.setKeyboardEnabled(true);
	}

	/** 空实现 */
	public void onIndexChanged(int newindex) {
	}

	// ********** 公共方法 **********
	/**
	 * 设置当前是否处于录制状态
	 * 
	 * @param recording
	 *        录制状态
	 */
	public void setRecording(boolean recording) {
		if (recording) {
			this.startRecordButton.setEnabled(false);
			this.endRecordButton.setEnabled(true);
		} else {
			this.startRecordButton.setEnabled(true);
			this.endRecordButton.setEnabled(false);
		}
	}

	/** 复位按钮状态 */
	public void resetButtons() {
		// Every mode is passed false, but only MODE_IDLE and MODE_RUN match a case in
		// setButtonEnabled, so the net effect is disabling the run and stop buttons.
		this.setButtonEnabled(CaseToolBar.MODE_IDLE, false);
		this.setButtonEnabled(CaseToolBar.MODE_EDIT, false);
		this.setButtonEnabled(CaseToolBar.MODE_RECORD, false);
		this.setButtonEnabled(CaseToolBar.MODE_KEYBOARD, false);
		this.setButtonEnabled(CaseToolBar.MODE_SCREEN, false);
		this.setButtonEnabled(CaseToolBar.MODE_RUN, false);
	}

	/** 应用状态：高4位为连接/激活标记，低4位为编辑/录制状态 */
	public void applyStatus(byte status) {
		// status is sign-extended before masking, and 0x80 cast back to byte is -128, but the
		// tests below only read bits 7 and 6, so the sign changes nothing. editing and recording
		// need the low nibble to be exactly 8 or 4, so 0x0C sets neither. Example: 0x88 gives
		// connected and editing, enabling both run and stop.
		byte highBits = (byte) (status & 0xf0);
		byte lowBits = (byte) (status & 0x0f);

		boolean connected = (highBits & 0x80) == 0x80;
		boolean active = (highBits & 0x40) == 0x40;
		boolean editing = lowBits == 0x08;
		boolean recording = lowBits == 0x04;

		this.setButtonEnabled(CaseToolBar.MODE_IDLE, connected);
		this.setButtonEnabled(CaseToolBar.MODE_EDIT, active);
		this.setButtonEnabled(CaseToolBar.MODE_RECORD, recording);
		this.setButtonEnabled(CaseToolBar.MODE_KEYBOARD, connected);
		this.setButtonEnabled(CaseToolBar.MODE_SCREEN, recording);
		this.setButtonEnabled(CaseToolBar.MODE_RUN, editing || recording);
	}

	/**
	 * 变更按钮状态
	 * 
	 * @param mode
	 *        按钮状态
	 * @param enable
	 *        可用
	 */
	private void setButtonEnabled(int mode, boolean enable) {
		// Mode values are 0, 1, 2, 4, 5, 6, since MODE_SCREEN skips 3. Only 0 toggles run and 5
		// toggles stop; any other mode matches no case and changes nothing.
		switch (mode) {
		case MODE_IDLE:
			this.runButton.setEnabled(enable);
			break;
		case MODE_RUN:
			this.stopButton.setEnabled(enable);
			break;
		}
	}

	/**
	 * 变更键盘启/停状态
	 * 
	 * @param enable
	 *        启/停标记
	 */
	public void setKeyboardEnabled(boolean enable) {
		// keyboardButton is null when the keyboard icons failed to load, and then the call is
		// ignored.
		if (this.keyboardButton != null) {
			this.keyboardButton.updateState(enable);
		}
	}

	/**
	 * 实现一个独立图标的按钮
	 * 
	 * @param icon
	 *        图标
	 * @param command
	 *        命令
	 * @param tooltip
	 *        气泡提示文字
	 * @return 按钮
	 */
	private JButton createButton(String icon, String command, String tooltip) {
		// The name is lower-cased and resolved from the classpath root, so "SubmitZone" maps to
		// /icons/enable/submitzone.gif and /icons/disable/submitzone.gif; it also becomes each
		// ImageIcon's description.
		String enable_img = "/icons/enable/" + icon.toLowerCase() + ".gif";
		String disable_img = "/icons/disable/" + icon.toLowerCase() + ".gif";
		URL enable_url = CaseToolBar.class.getResource(enable_img);
		URL disable_url = CaseToolBar.class.getResource(disable_img);
		if (enable_url != null && disable_url != null) {
			JButton button = new TooltipButton();
			button.setActionCommand(command);
			button.addActionListener(this.listener);
			button.setIcon(new ImageIcon(enable_url, icon));
			button.setDisabledIcon(new ImageIcon(disable_url, icon));
			button.setToolTipText(tooltip);
			this.add(button);
			return button;
		}
		return null;
	}

	/**
	 * 创建键盘按钮
	 * 
	 * @param enable
	 *        状态
	 * @param command
	 *        命令
	 * @param tooltip
	 *        气泡提示文字
	 * @return 键盘按钮
	 */
	private KeyboardButton createKeyboardButton(boolean enable, String command,
			String tooltip) {
		// Unlike the plain buttons, the toggle is not wired to the ActionListener: its clicks
		// reach only the StateListener through KeyboardButton's own listener set.
		KeyboardButton keyboard = new KeyboardButton(this.keyboardEnabledIcon,
				this.keyboardDisabledIcon);
		keyboard.setActionCommand(command);
		keyboard.addListener(this.eventHandler);
		keyboard.setIcon(enable ? this.keyboardEnabledIcon
				: this.keyboardDisabledIcon);
		keyboard.setToolTipText(tooltip);
		this.add(keyboard);
		return keyboard;
	}

	/**
	 * 加载键盘图标
	 * 
	 * @return 加载键盘结果
	 */
	private boolean loadKeyboardIcons() {
		URL keyboard_enabled;
		URL keyboard_disabled;
		String keyboard_enable_img = "/icons/enable/kb.gif";
		// Returns false as soon as one icon is missing; the enabled icon may already be assigned
		// by then, but the constructor skips the toggle entirely.
		keyboard_enabled = CaseToolBar.class.getResource(keyboard_enable_img);
		if (keyboard_enabled == null) {
			return false;
		}
		this.keyboardEnabledIcon = new ImageIcon(keyboard_enabled,
				"disable keyboard");

		String keyboard_disable_img = "/icons/disable/kb.gif";
		keyboard_disabled = CaseToolBar.class.getResource(keyboard_disable_img);
		if (keyboard_disabled == null) {
			return false;
		}
		this.keyboardDisabledIcon = new ImageIcon(keyboard_disabled,
				"disable keyboard");

		if (this.keyboardEnabledIcon == null
				|| this.keyboardDisabledIcon == null) {
			return false;
		}

		return true;
	}

	/**
	 * 气泡提示按钮
	 */
	class TooltipButton extends JButton {
		/**
		 * 实现JToolTip的基本方法以重设字体
		 */
		@Override
		public JToolTip createToolTip() {
			// A fresh tooltip per button lets it use FontUtil.DEFAULT_FONT instead of the
			// look-and-feel font.
			JToolTip tt = new JToolTip();
			tt.setFont(FontUtil.DEFAULT_FONT);
			return tt;
		}
	}

	/**
	 * 内部类，键盘按钮
	 */
	class KeyboardButton extends JButton {
		/** 状态事件侦听器 */
		private Set listeners = new HashSet();

		/** 启用状态 */
		private boolean enabled = true;

		/** 键盘可使用图标 */
		private ImageIcon enabledIcon;

		/** 键盘禁用图标 */
		private ImageIcon disabledIcon;

		/**
		 * 构造函数
		 * 
		 * @param enabledIcon
		 *        可用图标
		 * @param disabledIcon
		 *        禁用图标
		 */
		public KeyboardButton(ImageIcon enabledIcon, ImageIcon disabledIcon) {
			super();
			this.enabledIcon = enabledIcon;
			this.disabledIcon = disabledIcon;
			// Starts in the enabled state, with the enabled icon and the allowed-input tooltip.
			this.updateState(this.enabled);
		}

		/**
		 * 更新状态和图标
		 * 
		 * @param enable
		 *        使能标记
		 */
		public void updateState(boolean enable) {
			// Only this method changes the stored state; a click does not, so the icon flips only
			// when the host calls setKeyboardEnabled.
			this.enabled = enable;
			this.setIcon(this.enabled ? this.enabledIcon : this.disabledIcon);
			this.setToolTipText(this.enabled ? "当前允许键盘输入" : "当前禁止键盘输入");
		}

		/**
		 * 实现JToolTip的基本方法以重设字体
		 */
		@Override
		public JToolTip createToolTip() {
			JToolTip tooltip = new JToolTip();
			tooltip.setFont(FontUtil.DEFAULT_FONT);
			return tooltip;
		}

		/**
		 * 增加事件处理器
		 * 
		 * @param l
		 *        事件处理器
		 */
		public void addListener(StateListener l) {
			// The same lock guards the copy in fireEvent; adding a listener twice keeps one entry.
			synchronized (this.listeners) {
				this.listeners.add(l);
			}
		}

		/**
		 * 鼠标事件处理
		 * 
		 * @param event
		 *        事件
		 */
		@Override
		protected void processMouseEvent(MouseEvent event) {
			// super runs first so normal press handling still happens. A left click fires code 0
			// carrying the opposite of the current state, so while enabled it sends false.
			super.processMouseEvent(event);
			if (event.getID() == MouseEvent.MOUSE_CLICKED) {
				if (event.getButton() == MouseEvent.BUTTON1) {
					this.fireEvent(new StateEvent(this, 0, !this.enabled));
				}
			}
		}

		/**
		 * 分派事件给相应的事件处理器
		 * 
		 * @param event
		 *        事件
		 */
		private void fireEvent(StateEvent event) {
			// Listeners are copied under the lock and called outside it, so a listener may
			// register others during dispatch without a ConcurrentModificationException. Only code
			// 0 is delivered, the code the click path always uses.
			Iterator iter = null;
			synchronized (this.listeners) {
				iter = new HashSet(this.listeners).iterator();
			}
			while (iter.hasNext()) {
				StateListener l = (StateListener) iter.next();
				if (event.getCode() == 0) {
					l.onState(event);
				}
			}
		}
	}
}
