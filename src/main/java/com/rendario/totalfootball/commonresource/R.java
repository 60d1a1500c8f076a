package com.rendario.totalfootball.commonresource;

public final class R {

    private R(){}

    public static final class mipmap{
        public static final int splash_content = 0x7f0d0002;
        public static final int game_icon = 0x7f0d0000;
        public static final int splash_background = 0x7f0d0001;

        private mipmap(){}
    }
    public static final class string{
        public static final int gala_app_name = 0x7f10009e;

        private string(){}
    }
    public static final class drawable{
        public static final int gala_splash_warning = 0x7f0800d3;
        public static final int gala_splash_bottom = 0x7f0800d1;
        public static final int gala_splash_bottom_larger = 0x7f0800d2;
        public static final int gala_splash_warning_larger = 0x7f0800d4;
        public static final int community_h5_test_rendario_com_questionnaire = 0x7f0800b8;
        public static final int community_h5_nbabm_com_guidesite = 0x7f0800b4;
        public static final int community_h5_nbabm_com_community = 0x7f0800b3;
        public static final int community_h5_nbabm_com_questionnaire = 0x7f0800b5;
        public static final int community_h5_test_rendario_com_community = 0x7f0800b6;
        public static final int community_h5_test_rendario_com_guidesite = 0x7f0800b7;

        private drawable(){}
    }
}
