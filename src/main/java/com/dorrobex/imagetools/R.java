package com.dorrobex.imagetools;

public final class R {
	private R() {}

	public static final class attr {
		private attr() {}

		public static final int font = 2130772033;
		public static final int fontProviderAuthority = 2130772034;
		public static final int fontProviderCerts = 2130772035;
		public static final int fontProviderFetchStrategy = 2130772036;
		public static final int fontProviderFetchTimeout = 2130772037;
		public static final int fontProviderPackage = 2130772038;
		public static final int fontProviderQuery = 2130772039;
		public static final int fontStyle = 2130772040;
		public static final int fontWeight = 2130772041;
	}

	public static final class bool {
		private bool() {}

		public static final int abc_action_bar_embed_tabs = 2130837504;
	}

	public static final class color {
		private color() {}

		public static final int notification_action_color_filter = 2130903040;
		public static final int notification_icon_bg_color = 2130903041;
		public static final int notification_material_background_media_default_color = 2130903042;
		public static final int primary_text_default_material_dark = 2130903043;
		public static final int ripple_material_light = 2130903044;
		public static final int secondary_text_default_material_dark = 2130903045;
		public static final int secondary_text_default_material_light = 2130903046;
	}

	public static final class dimen {
		private dimen() {}

		public static final int compat_button_inset_horizontal_material = 2130968576;
		public static final int compat_button_inset_vertical_material = 2130968577;
		public static final int compat_button_padding_horizontal_material = 2130968578;
		public static final int compat_button_padding_vertical_material = 2130968579;
		public static final int compat_control_corner_material = 2130968580;
		public static final int notification_action_icon_size = 2130968587;
		public static final int notification_action_text_size = 2130968588;
		public static final int notification_big_circle_margin = 2130968589;
		public static final int notification_content_margin_start = 2130968590;
		public static final int notification_large_icon_height = 2130968591;
		public static final int notification_large_icon_width = 2130968592;
		public static final int notification_main_column_padding_top = 2130968593;
		public static final int notification_media_narrow_margin = 2130968594;
		public static final int notification_right_icon_size = 2130968595;
		public static final int notification_right_side_padding_top = 2130968596;
		public static final int notification_small_icon_background_padding = 2130968597;
		public static final int notification_small_icon_size_as_large = 2130968598;
		public static final int notification_subtext_size = 2130968599;
		public static final int notification_top_pad = 2130968600;
		public static final int notification_top_pad_large_text = 2130968601;
	}

	public static final class drawable {
		private drawable() {}

		public static final int notification_action_background = 2131034159;
		public static final int notification_bg = 2131034160;
		public static final int notification_bg_low = 2131034161;
		public static final int notification_bg_low_normal = 2131034162;
		public static final int notification_bg_low_pressed = 2131034163;
		public static final int notification_bg_normal = 2131034164;
		public static final int notification_bg_normal_pressed = 2131034165;
		public static final int notification_icon_background = 2131034166;
		public static final int notification_template_icon_bg = 2131034167;
		public static final int notification_template_icon_low_bg = 2131034168;
		public static final int notification_tile_bg = 2131034169;
		public static final int notify_panel_notification_icon_bg = 2131034170;
	}

	public static final class id {
		private id() {}

		public static final int action0 = 2131099653;
		public static final int action_container = 2131099654;
		public static final int action_divider = 2131099655;
		public static final int action_image = 2131099656;
		public static final int action_text = 2131099657;
		public static final int actions = 2131099659;
		public static final int async = 2131099664;
		public static final int blocking = 2131099678;
		public static final int cancel_action = 2131099682;
		public static final int chronometer = 2131099688;
		public static final int end_padder = 2131099724;
		public static final int forever = 2131099735;
		public static final int icon = 2131099743;
		public static final int icon_group = 2131099744;
		public static final int info = 2131099750;
		public static final int italic = 2131099752;
		public static final int line1 = 2131099773;
		public static final int line3 = 2131099774;
		public static final int media_actions = 2131099780;
		public static final int none = 2131099791;
		public static final int normal = 2131099792;
		public static final int notification_background = 2131099793;
		public static final int notification_main_column = 2131099794;
		public static final int notification_main_column_container = 2131099795;
		public static final int right_icon = 2131099858;
		public static final int right_side = 2131099860;
		public static final int status_bar_latest_event_content = 2131099876;
		public static final int text = 2131099955;
		public static final int text2 = 2131099956;
		public static final int time = 2131099957;
		public static final int title = 2131099958;
	}

	public static final class integer {
		private integer() {}

		public static final int cancel_button_image_alpha = 2131165184;
		public static final int status_bar_notification_info_maxnum = 2131165185;
	}

	public static final class layout {
		private layout() {}

		public static final int notification_action = 2131230735;
		public static final int notification_action_tombstone = 2131230736;
		public static final int notification_media_action = 2131230737;
		public static final int notification_media_cancel_action = 2131230738;
		public static final int notification_template_big_media = 2131230739;
		public static final int notification_template_big_media_custom = 2131230740;
		public static final int notification_template_big_media_narrow = 2131230741;
		public static final int notification_template_big_media_narrow_custom = 2131230742;
		public static final int notification_template_custom_big = 2131230743;
		public static final int notification_template_icon_group = 2131230744;
		public static final int notification_template_lines_media = 2131230745;
		public static final int notification_template_media = 2131230746;
		public static final int notification_template_media_custom = 2131230747;
		public static final int notification_template_part_chronometer = 2131230748;
		public static final int notification_template_part_time = 2131230749;
	}

	public static final class string {
		private string() {}

		public static final int app_name = 2131296256;
		public static final int status_bar_notification_info_overflow = 2131296270;
	}

	public static final class style {
		private style() {}

		public static final int TextAppearance_Compat_Notification = 2131361797;
		public static final int TextAppearance_Compat_Notification_Info = 2131361798;
		public static final int TextAppearance_Compat_Notification_Info_Media = 2131361799;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131361800;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 2131361801;
		public static final int TextAppearance_Compat_Notification_Media = 2131361802;
		public static final int TextAppearance_Compat_Notification_Time = 2131361803;
		public static final int TextAppearance_Compat_Notification_Time_Media = 2131361804;
		public static final int TextAppearance_Compat_Notification_Title = 2131361805;
		public static final int TextAppearance_Compat_Notification_Title_Media = 2131361806;
		public static final int Widget_Compat_NotificationActionContainer = 2131361807;
		public static final int Widget_Compat_NotificationActionText = 2131361808;
	}

	public static final class styleable {
		private styleable() {}

		public static final int[] FontFamily = {
			2130772034, 2130772035, 2130772036, 2130772037,
			2130772038, 2130772039
		};
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		public static final int[] FontFamilyFont = {
			2130772033, 2130772040, 2130772041
		};
		public static final int FontFamilyFont_font = 0;
		public static final int FontFamilyFont_fontStyle = 1;
		public static final int FontFamilyFont_fontWeight = 2;
	}
}
