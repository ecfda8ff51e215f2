package com.selladex.documnet.scan;

public final class R {
    public static final class attr {
        public static final int camera_id=0x7f010001;
        public static final int show_fps=0x7f010000;
    }
    public static final class drawable {
        public static final int camera2=0x7f020000;
        public static final int close=0x7f020001;
        public static final int corners=0x7f020002;
        public static final int custome_msg_layout_back=0x7f020003;
        public static final int dailog_bg=0x7f020004;
        public static final int doc_scan_back=0x7f020005;
        public static final int doc_scan_crop=0x7f020006;
        public static final int doc_scan_rotate=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int launcher_docscan=0x7f020009;
        public static final int picture_icon_enhance=0x7f02000a;
        public static final int picture_icon_greyscale=0x7f02000b;
        public static final int picture_icon_normal=0x7f02000c;
        public static final int save=0x7f02000d;
    }
    public static final class id {
        public static final int actual_btn=0x7f040017;
        public static final int add_file=0x7f040003;
        public static final int any=0x7f040000;
        public static final int back=0x7f040001;
        public static final int back_image_btn=0x7f04001b;
        public static final int btm_final_layout=0x7f04000c;
        public static final int btm_layout=0x7f04000b;
        public static final int cancel_image_btn=0x7f040013;
        public static final int crop_image=0x7f04000d;
        public static final int crop_image_btn=0x7f040015;
        public static final int dialogbody=0x7f040005;
        public static final int dialogok=0x7f04000a;
        public static final int dont_crop_image_btn=0x7f040014;
        public static final int enhanced_btn=0x7f040019;
        public static final int front=0x7f040002;
        public static final int gray_scale_btn=0x7f040018;
        public static final int image_option_layout=0x7f040016;
        public static final int layout_root=0x7f040009;
        public static final int left_top_view=0x7f04000e;
        public static final int negitivebutton=0x7f040008;
        public static final int positivebutton=0x7f040007;
        public static final int relativeLayout1=0x7f040006;
        public static final int retake_image_btn=0x7f040011;
        public static final int rotate_btn=0x7f04001c;
        public static final int save_image_btn=0x7f04001d;
        public static final int save_option_layout=0x7f04001a;
        public static final int scan_image=0x7f040004;
        public static final int startcamerapreview=0x7f04000f;
        public static final int use_image_btn=0x7f040012;
        public static final int use_photo_layout=0x7f040010;
    }
    public static final class layout {
        public static final int add_file=0x7f030000;
        public static final int custom_dialog_with_two_buttons=0x7f030001;
        public static final int customdialoglayout=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int camera_alert=0x7f050001;
        public static final int get_current_zoom=0x7f050004;
        public static final int get_scroll_position=0x7f050002;
        public static final int get_zoomed_rect=0x7f050003;
        public static final int please_wait_text=0x7f050005;
    }
    public static final class styleable {
        public static final int[] CameraBridgeViewBase=new int[]{0x7f010000,0x7f010001};
        public static final int CameraBridgeViewBase_camera_id=1;
        public static final int CameraBridgeViewBase_show_fps=0;
    }
}
