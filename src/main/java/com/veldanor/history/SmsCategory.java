/*
 * Sorts a message into one of three inbox categories using its sender, body and contact display
 * name. Text is first folded by normalize, so Arabic spelling variants, case and punctuation do
 * not change the outcome. It is then checked against fixed sender patterns and pipe-separated
 * keyword lists. The split keyword lists are cached in a shared concurrent map.
 */
package com.veldanor.history;

import java.text.Normalizer;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

final class SmsCategory {
    /**
     * LABELS and KEYS are parallel arrays indexed by the value classify returns.
     */
    static final String[] LABELS = {"رسائل الأشخاص","البنوك والمحافظ الإلكترونية","باقي الرسائل"};
    static final String[] KEYS = {"People","Banks-Wallets","Other"};
    // Cache of split and normalized term lists, keyed by the raw "|"-separated terms string
    static final ConcurrentHashMap<String,String[]> TERMS=new ConcurrentHashMap<>();

    /**
     * Applies NFKC, lower case, strips Arabic diacritics and folds alef and yaa variants. Every
     * run of non-letter, non-digit characters then becomes one space, and null becomes empty.
     * Example: "Bank-Misr!" becomes "bank misr".
     */
    static String normalize(String value){return value==null?"":Normalizer.normalize(value,Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).replaceAll("[\\u064B-\\u065F\\u0670]","").replace('أ','ا').replace('إ','ا').replace('آ','ا').replace('ى','ي').replaceAll("[^\\p{L}\\p{N}]+"," ").trim();}
    static boolean has(String text,String terms){
        // Terms are normalized and space-padded so matches fall on whole words: " cib " matches
        // "cib alert" but not "cibx". The text is not normalized here, so callers pass normalized
        // text. A race may split the same list twice, but putIfAbsent keeps one copy.
        String[] split=TERMS.get(terms);if(split==null){split=terms.split("\\|");for(int i=0;i<split.length;i++)split[i]=" "+normalize(split[i])+" ";TERMS.putIfAbsent(terms,split);}
        String padded=" "+text+" ";for(String term:split)if(padded.contains(term))return true;return false;
    }
    // Returns an index into LABELS/KEYS: 0 people, 1 banks and wallets, 2 other
    static int classify(String senderValue,String body,String displayName){
        // Removing spaces lets "NBE Alert" become "nbealert", which fits the first sender pattern.
        String sender=normalize(senderValue),text=sender+" "+normalize(body),senderCompact=sender.replace(" ","");
        boolean known=senderCompact.matches("(?:cib|nbe|qnb|hsbc|aaib|abk|adib|alexbank|banquemisr|bm)(?:egypt|eg|bank|alert|alerts|online|sms)?")
                ||senderCompact.matches("(?:vodafonecash|orangecash|etisalatcash|wepay|myfawry|instapay|redotpay|paymob|telda|valu)");
        // This bank check runs before the phone-number check, so a personal number whose message
        // mentions "wallet" still returns 1.
        if(known||has(text,"bank|banque|بنك|البنك|cib|nbe|qnb|hsbc|fab|aaib|abk|adib|e bank|ebank|e g bank|egbank|بنك مصر|banque misr|bm online|بنك الاهلي|البنك الاهلي|البنك الأهلي|الأهلي المصري|بنك القاهرة|bdc|alexbank|credit agricole|saib|بنك اسكندرية|instapay|انستاباي|vodafone cash|فودافون كاش|orange cash|اورنج كاش|etisalat cash|اتصالات كاش|e cash|we pay|وي باي|fawry|فوري|myfawry|aman|امان|meeza|ميزة|telda|تيلدا|val u|valu|redotpay|paypal|paymob|محفظة|wallet"))return 1;
        // A person is a sender made only of digits, spaces, plus signs, brackets and dashes, with
        // 10 to 15 digits. "+20 100 123 4567" has 12 digits and qualifies; a 5-digit short code
        // does not.
        boolean phoneSender=senderValue!=null&&senderValue.matches("[+\\d\\s()\\-]+");String senderDigits=senderValue==null?"":senderValue.replaceAll("\\D","");boolean confirmedPerson=phoneSender&&senderDigits.length()>=10&&senderDigits.length()<=15;
        boolean displayedBank=has(normalize(displayName),"محفظة|المحفظة|wallet|bank account|banking|حسابك البنكي|حسابكم البنكي|حسابك المصرفي|الحساب المصرفي|بطاقتك|بطاقة ائتمان|credit card|debit card|atm|instapay|انستاباي|فودافون كاش|اورنج كاش|اتصالات كاش|vodafone cash|orange cash|etisalat cash");
        // Display-name keywords can only promote senders that are not people. All remaining
        // senders are 0 if they are people, otherwise 2.
        if(!confirmedPerson&&displayedBank)return 1;
        return confirmedPerson?0:2;
    }
}
