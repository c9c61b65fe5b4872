package com.valvotor.edirne;

public final class R {
    public static final class styleable {
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
        public static final int[] ButtonBarContainerTheme = {0x7f010000, 0x7f010001};
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int ButtonBar=0x7f080002;
        public static final int ButtonBarButton=0x7f080003;
        public static final int FullscreenActionBarStyle=0x7f080005;
        public static final int FullscreenTheme=0x7f080004;
    }
    public static final class attr {
        public static final int buttonBarButtonStyle = 0x7f010001;
        public static final int buttonBarStyle = 0x7f010000;
    }
    public static final class color {
        public static final int black_overlay = 0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060000;
        public static final int activity_vertical_margin = 0x7f060001;
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int land=0x7f020002;
        public static final int poi_icon=0x7f020003;
        public static final int port=0x7f020004;
        public static final int splash=0x7f020005;
    }
    public static final class id {
        public static final int aRCameraOverlayView1=0x7f0a0001;
        public static final int aRCameraView1=0x7f0a0000;
        public static final int arCloseButton=0x7f0a0002;
        public static final int arProgressBar=0x7f0a0003;
        public static final int glView=0x7f0a0004;
        public static final int mainLayout=0x7f0a0005;
        public static final int mapViewFragment=0x7f0a0006;
        public static final int webView=0x7f0a0007;
        public static final int splashImage=0x7f0a0008;
        public static final int progressBar=0x7f0a0009;
        public static final int action_settings=0x7f0a000a;
        public static final int action_360=0x7f0a000b;
        public static final int action_AR=0x7f0a000c;
    }
    public static final class layout {
        public static final int activity_ar=0x7f030000;
        public static final int activity_gl360=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_map=0x7f030003;
        public static final int activity_splash=0x7f030004;
    }
    public static final class menu {
        public static final int ar=0x7f090000;
        public static final int gl360=0x7f090001;
        public static final int main=0x7f090002;
    }
    public static final class raw {
        public static final int per_pixel_fragment_shader=0x7f040000;
        public static final int per_pixel_vertex_shader=0x7f040001;
    }
    public static final class string {
        public static final int BelnetUrl=0x7f070000;
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070002;
        public static final int close=0x7f070003;
        public static final int data_updating=0x7f070004;
        public static final int dummy_button=0x7f070005;
        public static final int dummy_content=0x7f070006;
        public static final int earthmineKey=0x7f070007;
        public static final int earthminePanoramaUrl=0x7f070008;
        public static final int earthmineSecret=0x7f070009;
        public static final int earthmineServiceUrl=0x7f07000a;
        public static final int iconUrl=0x7f07000b;
        public static final int mapUrl=0x7f07000c;
        public static final int ok=0x7f07000d;
        public static final int panorama_load_error=0x7f07000e;
        public static final int panorama_not_found=0x7f07000f;
        public static final int panorama_updating=0x7f070010;
        public static final int title_activity_AR=0x7f070011;
        public static final int title_activity_ar=0x7f070012;
        public static final int title_activity_gl360=0x7f070013;
        public static final int title_activity_splash=0x7f070014;
        public static final int updateUrl=0x7f070015;
	}
}
