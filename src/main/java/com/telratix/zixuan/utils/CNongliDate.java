package com.telratix.zixuan.utils;

//农历日期信息
public class CNongliDate {
    public int Nian;             //农历年
    public int Yue;                //农历月
    public int Ri;                 //农历日
    public int NianGan;        //农历年干支索引
    public int NianZhi;
    public String gzNian;       //农历年干支
    public String gzYue;       //农历月干支
    public String gzRi;          //农历日干支
    public int RunYue;               //闰月
    public String yueLi;
}
