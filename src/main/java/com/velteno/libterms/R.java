package com.velteno.libterms;

public final class R {
    public static final class drawable {
        public static final int def_theme_background=0x7f020020;
        public static final int def_theme_button_bg_accept=0x7f020021;
        public static final int def_theme_button_bg_decline=0x7f020022;
        public static final int def_theme_button_bg_links=0x7f020023;
        public static final int def_theme_input_box=0x7f020024;
    }
    public static final class id {
        public static final int velteno_acceptButton=0x7f050022;
        public static final int velteno_ageEditText=0x7f05001f;
        public static final int velteno_ageLabelTextView=0x7f05001e;
        public static final int velteno_declineButton=0x7f050021;
        public static final int velteno_eulaButton=0x7f050025;
        public static final int velteno_iAcceptLabel=0x7f050020;
        public static final int velteno_introTextView=0x7f05001d;
        public static final int velteno_introTitleView=0x7f05001c;
        public static final int velteno_mainLayout=0x7f05001b;
        public static final int velteno_privacyButton=0x7f050023;
        public static final int velteno_scrollView=0x7f05001a;
        public static final int velteno_termsButton=0x7f050024;
    }
    public static final class layout {
        public static final int terms=0x7f030010;
    }
    public static final class string {
        public static final int velteno_acceptButton=0x7f08002f;
        public static final int velteno_acceptButtonNoTerms=0x7f080031;
        public static final int velteno_ageLabel=0x7f08002c;
        public static final int velteno_ageOver30=0x7f08003b;
        public static final int velteno_criteriaNotMetDescription=0x7f080037;
        public static final int velteno_criteriaNotMetTitle=0x7f080036;
        public static final int velteno_declineButton=0x7f080030;
        public static final int velteno_declineButtonNoTerms=0x7f080032;
        public static final int velteno_declineErrorButton=0x7f08003a;
        public static final int velteno_declineErrorDescription=0x7f08003e;
        public static final int velteno_declineErrorDescriptionNoTerms=0x7f080039;
        public static final int velteno_declineErrorTitle=0x7f080038;
        public static final int velteno_defaultEulaUrl=0x7f080035;
        public static final int velteno_defaultPrivacyPolicyUrl=0x7f080034;
        public static final int velteno_defaultTermsOfServiceUrl=0x7f080033;
        public static final int velteno_eulaButton=0x7f08002e;
        public static final int velteno_iAcceptLabel=0x7f08003c;
        public static final int velteno_introText=0x7f08002b;
        public static final int velteno_introTitle=0x7f08002a;
        public static final int velteno_language=0x7f080029;
        public static final int velteno_privacyPolicyButton=0x7f08003d;
        public static final int velteno_termsButton=0x7f08002d;
    }
    public static final class style {
        public static final int termstheme=0x7f090006;
    }
}
